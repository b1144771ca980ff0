package com.torbedor.iReader.ui.fragment;

import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

/**
 * Remind page, message type 1, no header or footer. Its adapter is created once over the
 * presenter's messageData.
 */
public class MessageRemindFragment extends MessageBaseFragment {

    private MessageAdapter adapter;

    @Override
    public int getMsgType() {
        return 1;
    }

    @Override
    public MessageAdapter createAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter(getActivity(), mPresenter, ((MessagePresenter) mPresenter).messageData);
        }
        return adapter;
    }

    @Override
    public String getTypeName() {
        return APP.getString(R.string.tab_reminder);
    }

    @Override
    public ViewGroup createHeaderView() {
        return null;
    }

    @Override
    public boolean isFooterEnabled() {
        return false;
    }
}
