/*
 * Lists the sleep-timer choices as buttons and highlights the one passed to init. A tap stores the
 * index, reports it to ListenerTTSTimeout and closes the window. timeoutName lets the speech panel
 * show the same label for an index.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;

/**
 * 听书定时关闭窗口：列出定时选项，选中后把位置交给 {@link ListenerTTSTimeout} 并关闭。
 */
@SuppressLint("ViewConstructor")
public class WindowReadTTSTimeOut extends WindowBase {

    /** 定时选项，位置即听书控制使用的定时序号 */
    static final String[] TIMEOUT_NAMES = {"不开启", "15分钟", "30分钟", "60分钟", "90分钟"};

    private int mPosition;
    private ListenerTTSTimeout mListener;

    public WindowReadTTSTimeOut(FragmentActivity activity) {
        super(activity);
    }

    /** 当前的定时序号 */
    public void init(int position) {
        // The index is passed through WindowPanels.clamp with the array bounds before it is stored
        // and used to highlight an entry.
        mPosition = WindowPanels.clamp(position, 0, TIMEOUT_NAMES.length - 1);
    }

    public void setListener(ListenerTTSTimeout listener) {
        mListener = listener;
    }

    /** 定时序号对应的文字 */
    static String timeoutName(int position) {
        // The index is bounded with clamp before the array lookup, in the same way as init.
        return TIMEOUT_NAMES[WindowPanels.clamp(position, 0, TIMEOUT_NAMES.length - 1)];
    }

    @Override
    public void build(int id) {
        super.build(id);
        LinearLayout panel = WindowPanels.panel(getContext());
        panel.addView(WindowPanels.text(getContext(), "定时关闭"));
        for (int i = 0; i < TIMEOUT_NAMES.length; i++) {
            final int position = i;
            TextView item = WindowPanels.button(getContext(), TIMEOUT_NAMES[i], i, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPosition = position;
                    if (mListener != null) {
                        mListener.onChangeTTSTimeout(position);
                    }
                    close();
                }
            });
            // The highlight is set only while building. A tap closes the window, so it is never
            // updated in place.
            item.setSelected(i == mPosition);
            panel.addView(item);
        }
        addButtom(panel, 0);
    }
}
