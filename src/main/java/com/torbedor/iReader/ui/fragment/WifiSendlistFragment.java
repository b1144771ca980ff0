/*
 * Shows the Wi-Fi upload list: a RecyclerView of FileIndexItem rows, an empty view when there are
 * none, and a toolbar item that clears the list after confirmation. WifiSendPresenter drives the
 * screen by calling updateList with the whole list and updateProgress or updateStatus for single
 * items. The single-item updates find the visible row tagged with that same item object and change
 * its text in place instead of rebinding through the adapter. Dialog confirmations call back into
 * the presenter's confirmSync and clearUploadList.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.UploadListAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

public class WifiSendlistFragment extends BaseFragment<WifiSendPresenter> {

    private RecyclerView recycleView;
    private EmptyView emptyView;
    private UploadListAdapter uploadAdapter;

    /**
     * The presenter is attached in the no-argument constructor, so any instance made through it,
     * including one Android recreates, has mPresenter set.
     */
    public WifiSendlistFragment() {
        setPresenter(new WifiSendPresenter(this));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not applied.
        View inflate = inflater.inflate(R.layout.wifi_sendlist, null);
        recycleView = (RecyclerView) inflate.findViewById(R.id.wifi_send_recycle);
        // No adapter is set here; updateList creates it on the first non-empty list.
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (EmptyView) inflate.findViewById(R.id.wifi_send_empty);
        emptyView.setText("暂无上传内容");
        return inflate;
    }

    @Override
    protected void initToolbar(View view) {
        super.initToolbar(view);
        mToolbar.setTitle("传输列表");
        // Tapping the clear item logs a click event with the page type, page name and result type,
        // then asks for confirmation instead of clearing at once.
        mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);
        mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayMap<String, String> param = new ArrayMap<>();
                param.put("page_type", "upload_list");
                param.put("page_name", "上传列表");
                param.put("cli_res_type", "clear");
                BEvent.clickEvent(param, true, null);
                showClearConfirm();
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up only after the view exists and super.onViewCreated has run.
        initToolbar(view);
    }

    /**
     * Updates only rows currently attached to the RecyclerView. The text is the uploaded size, a
     * slash, then the total size, each formatted by Util.getFileSizeFormatStr.
     */
    public void updateProgress(FileIndexItem item) {
        View view = findItemView(item);
        if (view == null || view.findViewById(R.id.progress) == null) {
            return;
        }
        String progress = String.format("%s/%s", Util.getFileSizeFormatStr(item.mUploadSize),
                Util.getFileSizeFormatStr(item.mTotalSize));
        ((TextView) view.findViewById(R.id.progress)).setText(progress);
    }


    /**
     * The status view and the progress text are updated separately. Status 4 gets the failure
     * text, 5 the success text, and every other status the waiting text.
     */
    public void updateStatus(FileIndexItem item) {
        View view = findItemView(item);
        if (view != null && view.findViewById(R.id.status) != null) {
            ((UploadStatusView) view.findViewById(R.id.status)).setStatus(item.mUploadStatus);
        }
        if (view == null || view.findViewById(R.id.progress) == null) {
            return;
        }
        TextView textView = (TextView) view.findViewById(R.id.progress);
        switch (item.mUploadStatus) {
            case 4:
                textView.setText("传输失败");
                break;
            case 5:
                textView.setText("传输成功");
                break;
            default:
                textView.setText("等待传输");
                break;

        }

    }


    /**
     * The clear menu item is enabled only for a non-empty list. The adapter is created once with
     * the first non-empty list; later calls only notify it, so later changes must be made to the
     * same list object the adapter already holds.
     */
    public void updateList(List<FileIndexItem> items) {
        if (mToolbar.getMenu() != null) {
            if (mToolbar.getMenu().findItem(R.id.menu_wifisend_id) != null) {
                mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setEnabled(items != null && items.size() > 0);
            }
        }
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recycleView.setVisibility(View.GONE);
            if (uploadAdapter != null) {
                uploadAdapter.notifyDataSetChanged();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recycleView.setVisibility(View.VISIBLE);
            if (uploadAdapter == null) {
                uploadAdapter = new UploadListAdapter(getActivity(), mPresenter);
                uploadAdapter.setData(items);
                recycleView.setAdapter(uploadAdapter);
            } else {
                uploadAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Matches by reference: a row is found only if its tag is that exact FileIndexItem instance,
     * not an equal copy. Returns null for rows not currently laid out.
     */
    private View findItemView(FileIndexItem item) {
        if (recycleView != null) {
            for (int i = 0; i < recycleView.getChildCount(); i++) {
                View childAt = recycleView.getChildAt(i);
                if (childAt.getTag() == item) {
                    return childAt;
                }
            }
        }
        return null;
    }


    /**
     * Shows a sync prompt through the host activity's dialog controller, so the host must be an
     * ActivityBase. Button id 11 calls confirmSync; other buttons do nothing.
     */
    public void showSyncDialog(String message) {
        String title = getResources().getString(R.string.ask_tital);
        AlertDialogController dControler = ((ActivityBase)getActivity()).getAlertDialogController();
        if (dControler != null) {
            dControler.showDialog(getActivity(), message, title, R.array.shelf_sync_tip,
                    false);
            dControler.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int buttonId, Object data) {
                    if (buttonId == 11) {
                        mPresenter.confirmSync();
                    }
                }
            });
        }
    }


    /**
     * Same button rule: only id 11 clears the upload list through the presenter; any other button
     * just closes the prompt.
     */
    private void showClearConfirm() {
        APP.showDialog(getResources().getString(R.string.wifi_client_upload_clear_title),
                getResources().getString(R.string.wifi_client_upload_clear_content),
                R.array.alert_btn_d,
                new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int buttonId, Object data) {
                        if (buttonId == 11) {
                            mPresenter.clearUploadList();
                        }
                    }
                }, null);
    }


}
