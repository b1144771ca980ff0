package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Single list with its own top bar, load-more footer on, message type 2. It refreshes as soon as
 * its view exists.
 */
public class MessageListFragment extends MessageBaseFragment {


    private View headerView;
    private MessageAdapter adapter;

    @Override
    public ViewGroup createHeaderView() {
        RelativeLayout headerContainer = new RelativeLayout(getContext());
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(getContext()).inflate(R.layout.common_topbar_layout, headerContainer, true);
        // Kept so a theme change can repaint the bar; onThemeChanged requires this to have run
        // first.
        headerView = headerContainer.findViewById(R.id.toolbar_layout_id);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        return headerContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshWhenReady();
    }

    @Override
    public void onThemeChanged(boolean isDark) {
        super.onThemeChanged(isDark);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        refreshEmptyView();
        return super.onToolMenuItemClick(menuItem);
    }

    /**
     * 全部标记为已读
     */
    private void refreshEmptyView() {
        // With no data, only a toast is shown. Otherwise a dialog asks first, and only button 11
        // marks all as read.
        String title = String.format(APP.getString(R.string.mark_all_messages_as_read),
                APP.getString(R.string.tab_sys_notifi));
        if (getDataSize() <= 0) {
            APP.showToast(R.string.no_unread_notify);
            return;
        }
        APP.showDialog(title, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object extraObj) {
                if (which == 11) {
                    requestMarkAllRead();
                }
            }
        }, null);
    }


    @Override
    protected MessageAdapter createAdapter() {
        // Built once and reused, bound to the presenter's messageData; mPresenter must be a
        // MessagePresenter.
        if (adapter == null) {
            adapter = new MessageAdapter(getActivity(), mPresenter, ((MessagePresenter) mPresenter).messageData);
        }
        return adapter;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }

    @Override
    public int getMsgType() {
        return 2;
    }

    @Override
    public String getTypeName() {
        // The edit bar subtitle gets null for this type.
        return null;
    }
}
