/*
 * Base for banner holders: initView runs inside this constructor, before subclass field
 * initializers, so fields it assigns need no initializers.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BannerViewHolder<T> extends RecyclerView.ViewHolder {

    public BannerViewHolder(View view) {
        super(view);
        initView(view);
    }

    protected abstract void initView(View contentView);

    public abstract void bindData(T data);
}
