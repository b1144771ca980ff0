/*
 * Keeps the rows of a download list together with a set of selected chapter ids, and builds each
 * row in code as a check box lying under a content strip. The presenter is told the selected count
 * after each selection change, and it supplies the view that confirms a delete; row taps are
 * ignored while it reports an animation. Selection is keyed by chapterId rather than position, so
 * it survives setData and reordering. setManageMode redraws all rows, while setData does not
 * notify the RecyclerView.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the download-detail list: chapter name and size. In manage mode each row shows a check
 * box (R.id.cb_download) and its content (R.id.ll_download_content) moves right; a tap toggles
 * the row. Outside manage mode a long press asks to delete the row.
 */
public class DownloadDetailAdapter extends RecyclerView.Adapter<DownloadDetailAdapter.Holder> {

    private final Context context;
    private final DownloadDetailPresenter presenter;
    private final List<DownloadData> data = new ArrayList<>();
    /**
     * Chapter ids of the selected rows; rows that share a chapterId are selected together.
     */
    private final Set<Integer> selected = new HashSet<>();
    private boolean manageMode;

    public DownloadDetailAdapter(Context context, DownloadDetailPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * Replaces the rows, keeping the selection of the chapters still present; when
     * {@code allSelected} and every old row was selected, the new rows are all selected.
     */
    public void setData(List<? extends DownloadData> list, boolean allSelected) {
        // Example: with 5 rows, all 5 selected and allSelected true, a new list of 7 rows gets all
        // 7 selected; with 4 of 5 selected, only those 4 ids are kept if still present. An empty
        // old list with nothing selected also counts as all selected.
        boolean wasAll = allSelected && selected.size() == data.size();
        data.clear();
        data.addAll(list);
        Set<Integer> keep = new HashSet<>();
        for (DownloadData d : data) {
            // Ids missing from the new list drop out, so the set never holds rows that are not
            // shown.
            if (wasAll || selected.contains(d.chapterId)) keep.add(d.chapterId);
        }
        selected.clear();
        selected.addAll(keep);
    }

    public void selectAll(boolean select) {
        selected.clear();
        if (select) {
            // Selecting all or none reports the new count to the presenter at once.
            for (DownloadData d : data) selected.add(d.chapterId);
        }
        notifySelectChanged();
    }

    public List<DownloadData> getSelectedItems() {
        // Walks data rather than the set, so the result follows row order and counts only rows
        // that are shown.
        List<DownloadData> result = new ArrayList<>();
        for (DownloadData d : data) {
            if (selected.contains(d.chapterId)) result.add(d);
        }
        return result;
    }

    public int getSelectedCount() {
        return getSelectedItems().size();
    }

    /** Leaving manage mode clears the selection. */
    public void setManageMode(boolean manageMode) {
        this.manageMode = manageMode;
        if (!manageMode) selected.clear();
        // A full rebind makes every row show or hide its check box and shift its content.
        notifyDataSetChanged();
    }

    /** Tells the presenter how many rows are selected. */
    public void notifySelectChanged() {
        presenter.onSelectChanged(getSelectedCount());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(context);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final DownloadData item = data.get(position);
        holder.name.setText(item.name);
        holder.size.setText(DownloadDetailPresenter.formatSize(item.size));
        holder.checkBox.setVisibility(manageMode ? View.VISIBLE : View.GONE);
        // Holders are reused, so alpha and scale are set back to 1 on each bind in case they were
        // changed for an earlier row.
        holder.checkBox.setAlpha(1f);
        holder.checkBox.setScaleX(1f);
        holder.checkBox.setScaleY(1f);
        holder.checkBox.setCheckStatus(selected.contains(item.chapterId) ? 1 : 0);
        // In manage mode the content slides right by the check box width, uncovering the box drawn
        // under it at the start.
        holder.content.setTranslationX(manageMode ? checkWidth() : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing outside manage mode or while the presenter reports an animation.
                if (!manageMode || presenter.isAnimating()) return;
                // remove returns false when the id was absent, so adding it then makes this a
                // toggle.
                if (!selected.remove(item.chapterId)) selected.add(item.chapterId);
                holder.checkBox.setCheckStatus(selected.contains(item.chapterId) ? 1 : 0);
                notifySelectChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false in manage mode leaves the long press unconsumed.
                if (manageMode) return false;
                presenter.getView().confirmDelete(item);
                return true;
            }
        });
    }

    private int checkWidth() {
        // The same dimension as the check box width in Holder, so the shift uncovers exactly the
        // box.
        return context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ThreeStateCheckBox checkBox;
        final LinearLayout content;
        final TextView name;
        final TextView size;

        Holder(Context context) {
            // Each row is 56 dp high; the check box is added first, so the content added after it
            // is drawn on top.
            super(new FrameLayout(context));
            FrameLayout root = (FrameLayout) itemView;
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Util.dipToPixel(context, 56)));
            int width = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
            checkBox = new ThreeStateCheckBox(context);
            checkBox.setId(R.id.cb_download);
            root.addView(checkBox, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START | Gravity.CENTER_VERTICAL));
            content = new LinearLayout(context);
            content.setId(R.id.ll_download_content);
            content.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Util.dipToPixel(context, 16);
            content.setPadding(pad, 0, pad, 0);
            name = new TextView(context);
            name.setTextSize(15);
            name.setTextColor(0xFF333333);
            // Zero width with weight 1 lets the name take the remaining space and pushes the size
            // to the end.
            content.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            size = new TextView(context);
            size.setTextSize(12);
            size.setTextColor(0xFF999999);
            content.addView(size);
            root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
