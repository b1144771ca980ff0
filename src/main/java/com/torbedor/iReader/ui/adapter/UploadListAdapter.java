/*
 * Shows the files of a Wi-Fi transfer as rows of a RecyclerView. setData keeps the presenter's
 * list object itself and redraws everything, so later changes to that list appear after a notify.
 * onBindViewHolder reads the name, status and sizes from each FileIndexItem, and the row's text
 * follows its status.
 */
package com.torbedor.iReader.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.vellelor.iReader.dj.zhdu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Wi-Fi transfer list: name, state dot and progress (or the state's text). Each row's
 * tag is its FileIndexItem, by which the list screen finds the row to update. It works on the list
 * it is given, so the presenter's later changes show after a notify.
 */
public class UploadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Never null, because setData turns null into an empty list; getItemCount therefore works
     * before any data arrives.
     */
    private List<FileIndexItem> items = new ArrayList<>();

    public UploadListAdapter(Activity activity, WifiSendPresenter presenter) {
        inflater = LayoutInflater.from(activity);
    }

    public void setData(List<FileIndexItem> items) {
        this.items = items == null ? new ArrayList<FileIndexItem>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type and the holder has no fields, so each bind finds the row's views
        // again with findViewById.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.wifi_send_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileIndexItem item = items.get(position);
        View row = holder.itemView;
        // The tag is set on every bind because a recycled row may have shown a different item.
        row.setTag(item);
        ((TextView) row.findViewById(R.id.name)).setText(item.mFileName);
        ((UploadStatusView) row.findViewById(R.id.status)).setStatus(item.mUploadStatus);
        TextView progress = (TextView) row.findViewById(R.id.progress);
        switch (item.mUploadStatus) {
            case FileIndexItem.STATUS_UPLOADING:
                // While uploading, the row shows bytes sent over the total size, each formatted by
                // Util.getFileSizeFormatStr.
                progress.setText(Util.getFileSizeFormatStr(item.mUploadSize) + "/"
                        + Util.getFileSizeFormatStr(item.mTotalSize));
                break;
            case FileIndexItem.STATUS_FAILED:
                progress.setText("传输失败");
                break;
            case FileIndexItem.STATUS_SUCCEEDED:
                progress.setText("传输成功");
                break;
            // Any status not handled above, including the waiting one, shows the default text.
            default:
                progress.setText("等待传输");
                break;
        }
    }
}
