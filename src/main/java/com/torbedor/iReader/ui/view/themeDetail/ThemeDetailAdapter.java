/*
 * Shows a list of Drawables in a RecyclerView, one item per drawable, each as the background of
 * the item's iv_item view. A ThemeSkinHelper is attached to every item view when it is created. On
 * each bind, the helper is called again with that item's skin_root, the position and the total
 * count.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;

import java.util.List;

public class ThemeDetailAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Drawable> drawables;
    private ThemeSkinHelper skinHelper;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeDetailViewHolder) holder, position);
    }

    public ThemeDetailAdapter(Context context, List<Drawable> data) {
        this.context = context;
        this.drawables = data;
        skinHelper = new ThemeSkinHelper();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no items.
        return drawables == null ? 0 : drawables.size();
    }

    public ThemeDetailViewHolder createItem(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.theme_detail_item, parent, false);
        // Called once per new item view, before the holder exists; bindItem later passes the
        // holder's skin_root to the same helper.
        skinHelper.attach(parent, itemView);
        return new ThemeDetailViewHolder(itemView);
    }

    public void bindItem(ThemeDetailViewHolder holder, int position) {
        skinHelper.bind(holder.skinRoot, position, getItemCount());
        // position is below getItemCount(), so changes to the shared list must be announced to the
        // adapter before the next bind.
        holder.imageView.setBackgroundDrawable(drawables.get(position));
    }

    public class ThemeDetailViewHolder extends RecyclerView.ViewHolder {
        public View imageView;
        public ViewGroup skinRoot;

        public ThemeDetailViewHolder(View itemView) {
            super(itemView);
            // The item layout must contain iv_item and skin_root, and skin_root must be a
            // ViewGroup for this cast.
            imageView = itemView.findViewById(R.id.iv_item);
            skinRoot = (ViewGroup) itemView.findViewById(R.id.skin_root);
        }
    }
}
