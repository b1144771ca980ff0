package com.torbedor.iReader.ui.fragment;

import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

/**
 * System notice page, message type 0, no header or footer. The adapter is built once and reused.
 */
public class MessageSysNoticeFragment extends MessageBaseFragment {

	private MessageAdapter adapter;
	@Override
	public int getMsgType() {
		return 0;
	}

	@Override
	public MessageAdapter createAdapter() {
		if(adapter == null){
			adapter = new MessageAdapter(getActivity(), mPresenter, ((MessagePresenter) mPresenter).messageData);
		}
		return adapter;
	}

	@Override
	public String getTypeName() {
		return APP.getString(R.string.tab_sys_notifi);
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
