/*
 * Builds a one-row bar of three buttons for stepping through search hits. All three buttons share
 * a single click handler that forwards to the listener from setSearchRectListener, and the view id
 * tells them apart. A touch outside the bar closes it only when no listener is set.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * 搜索结果快速浏览条：上一个（R.id.search_prev）、回到搜索（R.id.search_quick）、下一个（R.id.search_next）。
 * 按钮以 view id 区分，交给 {@link #setSearchRectListener}；点在条外时以 null 通知。
 */
@SuppressLint("ViewConstructor")
public class WindowReadQuick extends WindowBase {

    private OnClickListener mSearchRectListener;

    public WindowReadQuick(Context context) {
        super(context);
    }

    public void setSearchRectListener(OnClickListener listener) {
        mSearchRectListener = listener;
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);
        LinearLayout row = WindowPanels.row(context);
        // The listener is read on each click, not captured here, so one set after build still
        // receives clicks.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchRectListener != null) {
                    mSearchRectListener.onClick(v);
                }
            }
        };
        addButton(row, "上一个", R.id.search_prev, click);
        addButton(row, "搜索结果", R.id.search_quick, click);
        addButton(row, "下一个", R.id.search_next, click);
        panel.addView(row);
        addButtom(panel, 0);
    }

    private void addButton(LinearLayout row, String text, int viewId, OnClickListener click) {
        TextView view = WindowPanels.button(getContext(), text, null, click);
        view.setId(viewId);
        WindowPanels.addWeighted(row, view);
    }

    @Override
    protected void onTouchOutside() {
        if (mSearchRectListener != null) {
            mSearchRectListener.onClick(null);
        } else {
            close();
        }
    }
}
