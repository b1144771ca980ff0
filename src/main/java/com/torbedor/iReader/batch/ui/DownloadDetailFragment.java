/*
 * Shows the downloaded items of one download entry in a RecyclerView, with a manage mode in which
 * the user ticks rows and deletes them. The presenter supplies title, type and id, and pushes list
 * data back through updateData, while DownloadDetailAdapter draws the rows. ManageView callbacks
 * enter or leave manage mode, which animates every visible row and slides the delete bar in or
 * out, flagging the presenter as animating meanwhile. Deletion goes delete bar or confirmDelete,
 * then a confirmation dialog, then the presenter, then handleMessage 201 (starts a DeleteTask),
 * then 202 (tells the presenter it finished).
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.adapter.DownloadDetailAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.DeleteTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import statistics.DownloadStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载详情
 */

public class DownloadDetailFragment extends BaseFragment<DownloadDetailPresenter> {
    public static final String TAG = "DownloadDetailFragment";
    private RecyclerView recyclerView;
    private ManageView manageView;
    private DeleteView deleteView;
    private EmptyView emptyView;
    private DownloadDetailAdapter adapter;
    /**
     * Holds the task started by the latest 201 message, so the progress dialog's cancel callback
     * can reach it; a later 201 replaces it.
     */
    private DeleteTask deleteTask;

    public DownloadDetailFragment() {
        // The presenter is built in the constructor with a reference to this fragment, so it
        // exists before any lifecycle callback that reads mPresenter.
        this.setPresenter(new DownloadDetailPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void assembleToolbar() {
        // Keeps the toolbar's existing padding and adds Util.dipToPixel(activity, 50) on the
        // right.
        mToolbar.setTitle(mPresenter.getTitle());
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(),
                mToolbar.getPaddingRight() + Util.dipToPixel(getActivity(), 50), mToolbar.getPaddingBottom());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view_album_detail);
        manageView = view.findViewById(R.id.manage_view_album_detail);
        deleteView = view.findViewById(R.id.delete_view);
        emptyView = (EmptyView) findViewById(R.id.download_detail_empty_view);

        // The adapter gets the presenter too, so row actions can go to the presenter directly
        // rather than through this fragment.
        adapter = new DownloadDetailAdapter(getActivity(), mPresenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        manageView.setIsManageType(true);
        manageView.setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onManageClick() {
                enterManageMode();
                // Only the statistics report depends on the presenter type; enterManageMode runs
                // for every type.
                if (28 == mPresenter.getType()) {
                    DownloadStatistics.reportManageClick(mPresenter.getId());
                }
            }

            @Override
            public void onCancelClick() {
                exitManageMode();
            }

            @Override
            public void onSelectAll(final boolean selected) {
                // The adapter's selection state changes first; the loop below then sets the
                // checkboxes of rows already on screen by hand, so they change without waiting for
                // a rebind.
                adapter.selectAll(selected);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); //获取第一个可见view的位置
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();  //获取最后一个可见view的位置

                // With an empty list both positions are RecyclerView.NO_POSITION (-1), so the loop
                // makes one pass, findViewByPosition returns null and nothing is touched.
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = layoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        ThreeStateCheckBox checkBox = itemView.findViewById(R.id.cb_download);
                        checkBox.setCheckStatus(selected ? 1 : 0);
                    }
                }

                // A full rebind follows 200 ms later on the fragment's handler, which brings every
                // bound row, including off-screen ones recycled later, in line with the adapter.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 200);
            }

            @Override
            public void onStartAll() {

            }

            @Override
            public void onPauseAll() {

            }

            @Override
            public void onDeleteAll() {

            }
        });

        // The delete bar stays hidden until manage mode slides it in.
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<DownloadData> selected = adapter.getSelectedItems();
                // With nothing selected the click neither reports statistics nor opens the dialog.
                if (selected.isEmpty()) return;
                if (28 == mPresenter.getType()) {
                    DownloadStatistics.reportDeleteClick(mPresenter.getId());
                }
                // The dialog listener captures the list read at click time, so confirming deletes
                // exactly those items through the presenter.
                APP.showDialog(
                        APP.getString(R.string.ask_tital),
                        APP.getString(R.string.download_delete_items),
                        R.array.alert_btn_delete,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int iev, Object o) {
                                // 11 为确认删除
                                switch (iev) {
                                    // Only event 11 deletes; any other event value just closes the
                                    // dialog with no action.
                                    case 11:
                                        mPresenter.deleteItems(selected);
                                        break;
                                    case 12:
                                        break;
                                }
                            }
                        }, null);

            }
        });
    }

    /**
     * Animates each visible row into manage mode: its content slides right by
     * download_manage_view_height while its checkbox grows and fades in. Each row gets its own
     * AnimatorSet; the delete bar slides up separately after the loop.
     */
    private void enterManageMode() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); //获取第一个可见view的位置
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();  //获取最后一个可见view的位置

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            final int position = i;
            View itemView = layoutManager.findViewByPosition(i);
            if (itemView == null) continue;
            final ThreeStateCheckBox checkBox = itemView.findViewById(R.id.cb_download);
            LinearLayout contentLayout = itemView.findViewById(R.id.ll_download_content);

            checkBox.setVisibility(View.VISIBLE);
            // The checkbox is made visible but transparent first; the alpha animator only applies
            // its start value after its 100 ms delay, so without this the box would show at full
            // opacity during the delay.
            checkBox.setAlpha(0f);

            ObjectAnimator transAnim = ObjectAnimator.ofFloat(contentLayout, "translationX", 0.0F,
                    this.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
            ObjectAnimator scaleHorizontalAnim = ObjectAnimator.ofFloat(checkBox, "scaleX", 0.0F, 1.0F);
            ObjectAnimator scaleVerticalAnim = ObjectAnimator.ofFloat(checkBox, "scaleY", 0.0F, 1.0F);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(checkBox, "alpha", 0.0F, 1.0F);

            // With the set duration of 200 ms below, the slide runs 0 to 200 ms and the checkbox
            // 100 to 300 ms, so each row's set ends at 300 ms.
            scaleHorizontalAnim.setStartDelay(100);
            scaleVerticalAnim.setStartDelay(100);
            alphaAnim.setStartDelay(100);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(transAnim, scaleHorizontalAnim, scaleVerticalAnim, alphaAnim);
            set.setDuration(200);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Every row's set toggles the same presenter flag; all sets start and end
                    // together, so the flag is true for about 300 ms.
                    mPresenter.setAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the set of the first visible row switches the adapter into manage mode
                    // and zeroes the delete count, so this happens once per batch rather than once
                    // per row.
                    if (position == firstVisibleItemPosition) {
                        adapter.setManageMode(true);
                        deleteView.setDeleteCount(0);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    mPresenter.setAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    checkBox.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();

        }

        // The bar is made visible before the animation, then slides from 53 dip below its place up
        // to 0 over 200 ms.
        deleteView.setVisibility(View.VISIBLE);
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(deleteView, "translationY",
                Util.dipToPixel(IreaderApplication.getInstance(), 53), 0F);
        transAnim.setDuration(200);

        transAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        transAnim.start();

    }

    /**
     * Reverses enterManageMode. Checkboxes shrink and fade while content slides back to 0, all
     * without start delay, so every set ends at 200 ms.
     */
    private void exitManageMode() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); //获取第一个可见view的位置
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();  //获取最后一个可见view的位置

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            //对于可见的itemView设置动画
            final int position = i;
            View itemView = layoutManager.findViewByPosition(i);
            if (itemView == null) continue;
            final ThreeStateCheckBox checkBox = itemView.findViewById(R.id.cb_download);
            LinearLayout contentLayout = itemView.findViewById(R.id.ll_download_content);

            ObjectAnimator scaleHorizontalAnim = ObjectAnimator.ofFloat(checkBox, "scaleX", 1.0f, 0.0f);
            ObjectAnimator scaleVerticalAnim = ObjectAnimator.ofFloat(checkBox, "scaleY", 1.0f, 0.0f);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(checkBox, "alpha", 1.0f, 0.0f);

            ObjectAnimator transAnim = ObjectAnimator.ofFloat(contentLayout, "translationX",
                    getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleHorizontalAnim, scaleVerticalAnim, alphaAnim, transAnim);
            set.setDuration(200);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mPresenter.setAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // As on entry, only the first visible row's set leaves adapter manage mode,
                    // refreshes selection state and redraws the manage view, once per batch.
                    if (position == firstVisibleItemPosition) {
                        adapter.setManageMode(false);
                        adapter.notifySelectChanged();
                        manageView.refreshView();
                    }
                    mPresenter.setAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }

        // The delete bar slides 53 dip down and is set GONE only when the slide ends, so it stays
        // visible while moving out.
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(deleteView, "translationY",
                0F, Util.dipToPixel(IreaderApplication.getInstance(), 53));

        transAnim.setDuration(200).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        transAnim.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the presenter with fresh data; it returns early when the views are not yet bound,
     * for instance before onViewCreated.
     */
    public void updateData(List<? extends DownloadData> list, int downloadingCount, String totalDownloadSize) {
        if (deleteView == null || manageView == null) return;

        //如果处于 编辑状态下
        if (deleteView.getVisibility() == View.VISIBLE && manageView.isAllSelected()) {
            deleteView.setDeleteCount(list.size());
        }

        // Passing the all-selected flag lets rows that arrive while "select all" is on come in
        // already ticked; the count below is then taken from the adapter's own selection.
        adapter.setData(list, manageView.isAllSelected());
        adapter.notifyDataSetChanged();

        deleteView.setDeleteCount(adapter.getSelectedCount());

        adapter.notifySelectChanged();

        // Passes the downloading count, the size text and the presenter type to the manage header.
        manageView.setChapterCountAndStorageSpace(downloadingCount, totalDownloadSize, mPresenter.getType());
    }

    public void setManageState(boolean manageMode) {
        manageView.setManageEnable(manageMode);
    }

    /**
     * Negative counts are ignored and leave the shown count unchanged.
     */
    public void setDeleteCount(int count) {
        if (count < 0) return;
        deleteView.setDeleteCount(count);
    }

    /**
     * Single-item form of the bulk delete: the same dialog and event handling, but it calls
     * deleteItem with the one row.
     */
    public void confirmDelete(final DownloadData data) {
        APP.showDialog(
                APP.getString(R.string.ask_tital),
                APP.getString(R.string.download_delete_items),
                R.array.alert_btn_delete,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int iev, Object o) {
                        // 11 为确认删除
                        switch (iev) {
                            case 11:
                                mPresenter.deleteItem(data);
                                break;
                            case 12:
                                break;
                        }
                    }
                }, null);
    }

    /**
     * Hides the delete bar, manage header and list, shows the empty view, then calls finish().
     */
    public void showEmpty() {
        deleteView.setVisibility(View.GONE);
        manageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        finish();
    }

    public void setDeleteProgress(boolean isShow) {
        if (isShow) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Handles the delete flow's messages; any other what value goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandle = false;
        switch (msg.what) {
            case 201: // 开始删除
                isHandle = true;
                // The fragment's own delete progress dialog is closed before the app-level one
                // opens; canceling that one cancels the current DeleteTask.
                setDeleteProgress(false);
                APP.showProgressDialog(getString(R.string.dealing_tip), new APP.CancelCallback() {
                    @Override
                    public void onCancel(Object o) {
                        if (deleteTask != null) {
                            deleteTask.cancel();
                        }
                    }
                }, null);

                // msg.obj must be an ArrayList (a raw cast), and the task is keyed by the
                // presenter id.
                deleteTask = new DeleteTask(mPresenter.getId(), (ArrayList) msg.obj);
                deleteTask.start();
                break;
            case 202: // 删除完成
                isHandle = true;
                // On completion the progress dialog is closed before the presenter is told, so its
                // follow-up work runs with no dialog on screen.
                hideProgressDialog();
                mPresenter.onDeleteComplete();
                break;
        }
        if (!isHandle) {
            return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public boolean onBackPress() {
        //处于管理模式下
        if (manageView.isManageMode()) {
            manageView.exitManageMode();
            manageView.refreshView();
            adapter.setManageMode(false);
            deleteView.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPress();
    }

    public void onLoadError(Exception e) {

    }
}
