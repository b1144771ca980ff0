/*
 * Inflates the msg_header_view layout into this FrameLayout and passes taps on its header text to
 * a listener that callers register with setOnHeaderClickListener. Only a Context constructor
 * exists, so the view is built in code rather than from XML.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;

public class MsgHeadView extends FrameLayout {

    private View rootView;
    private TextView headerText;
    private OnHeaderClickListener headerClickListener;

    public interface OnHeaderClickListener {

        void onHeaderClick();
    }

    public MsgHeadView(Context context) {
        super(context);
        // inflateView must run first, because bindListeners attaches the click handler to the
        // headerText it finds.
        inflateView();
        bindListeners();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.headerClickListener = listener;
    }

    private void inflateView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.msg_header_view, this);
        headerText = (TextView) rootView.findViewById(R.id.Id_msg_header);
    }

    private void bindListeners() {
        headerText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is read at click time, so it can be set, replaced or cleared at any
                // point after construction; while it is null, taps do nothing.
                if (headerClickListener != null) {
                    headerClickListener.onHeaderClick();
                }
            }
        });
    }
}
