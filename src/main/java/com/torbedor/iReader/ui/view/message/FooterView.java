/*
 * A centred, grey text row whose text showState picks from footerState. setFooterState changes the
 * state and the text together. A tap passes the state at the moment of the tap to the listener,
 * which decides whether to load more, retry or do nothing. The footer never changes its own state
 * on a tap.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * Footer row of a paged message list. Its state says what the list is doing:
 * {@link #STATE_IDLE} (0, more can be loaded), {@link #STATE_LOADING} (1),
 * {@link #STATE_NO_MORE} (2) and {@link #STATE_FAILED} (3, a tap retries). A tap reports the state
 * it was in to the {@link FooterClickListener}.
 */
public class FooterView extends TextView {

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_FAILED = 3;

    /** Told about taps on the footer, with the state the footer was in. */
    public interface FooterClickListener {
        void onFooterClick(int state);
    }

    /**
     * Starts idle, which shows no text.
     */
    private int footerState = STATE_IDLE;
    private FooterClickListener footerClickListener;

    public FooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(0xFF999999);
        // 14 dp of vertical padding gives the row height even while its idle text is empty.
        int padding = Util.dipToPixel2(context, 14);
        setPadding(0, padding, 0, padding);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    // The state is not changed here, so a retry shows the loading text only once
                    // the listener calls setFooterState(STATE_LOADING).
                    footerClickListener.onFooterClick(footerState);
                }
            }
        });
        // Shows the idle text once at construction, before any setFooterState call.
        showState();
    }

    public int getFooterState() {
        return footerState;
    }

    public void setFooterState(int state) {
        // Any int is accepted. Values other than 1, 2 and 3 show no text, yet getFooterState still
        // returns them as set.
        footerState = state;
        showState();
    }

    public void setOnFooterClickListener(FooterClickListener listener) {
        footerClickListener = listener;
    }

    private void showState() {
        switch (footerState) {
            case STATE_LOADING:
                setText("正在加载…");
                break;
            case STATE_NO_MORE:
                setText("没有更多了");
                break;
            case STATE_FAILED:
                setText("加载失败，点击重试");
                break;
            default:
                setText("");
                break;
        }
    }
}
