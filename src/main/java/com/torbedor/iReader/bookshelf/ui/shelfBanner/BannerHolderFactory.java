/*
 * Builds banner view holders for BannerPagerAdapter: every data type, 0 or any other, inflates the
 * shelf banner item layout and wraps it in a ShelfBannerViewHolder.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;

public class BannerHolderFactory {
    public static BannerViewHolder create(ViewGroup parent, int dataType) {
        BannerViewHolder viewHolder = null;
        switch (dataType) {
            case 0:
                viewHolder = createItemHolder(parent);
                break;
            default:
                viewHolder = createItemHolder(parent);
                break;
        }
        return viewHolder;
    }

    private static BannerViewHolder<ShelfBanner> createItemHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView adds the item view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shelf_banner_layout, parent, false);
        return new ShelfBannerViewHolder(view);
    }
}
