/*
 * Wraps a ReadProgressPanel in its own window, with a reset row below it. Settings from init and
 * the seek-button listener can be given before build and are replayed onto the panel when build
 * creates it. setOnClickListener is overridden to capture the chapter listener instead of making
 * the window clickable; one wrapper handles previous, next and reset clicks, calling that listener
 * and then refreshing the panel.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.ui.extension.view.listener.ListenerSeekChange;

/**
 * 阅读进度窗口：进度条、减/加一步、上一章/下一章和恢复跳转前位置。
 * 上一章/下一章/恢复按钮的 tag 为 "Pre"/"Next"/"Reset"，交给 {@link #setOnClickListener}。
 */
@SuppressLint("ViewConstructor")
public class WindowReadProgress extends WindowBase {

    private ReadProgressPanel mProgressPanel;
    private LayoutCore mCore;
    private boolean mShowByPage;
    private int mMin;
    private int mStep = 1;
    private boolean mInited;
    private ListenerSeekChange mListenerSeekChange;
    private ListenerSeekBtnClick mListenerSeekBtnClick;
    private OnClickListener mChapterClickListener;

    public WindowReadProgress(Context context) {
        super(context);
    }

    /**
     * @param core       排版核心
     * @param showByPage true 按页显示，false 按全书百分比（万分比）
     * @param min        按页显示时的最小页
     * @param step       减/加按钮一次移动的页数
     */
    public void init(LayoutCore core, boolean showByPage, int min, int step) {
        mCore = core;
        mShowByPage = showByPage;
        mMin = min;
        mStep = step;
        mInited = true;
        if (mProgressPanel != null) {
            mProgressPanel.init(core, showByPage, min, step);
        }
    }

    public void setListenerChangeSeek(ListenerSeekChange listener) {
        mListenerSeekChange = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mListenerSeekBtnClick = listener;
        if (mProgressPanel != null) {
            mProgressPanel.setListenerSeekBtnClick(listener);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is stored instead of passed to the superclass, so it never receives taps on
        // the window itself.
        mChapterClickListener = l;
    }

    /** 分页进度，99 表示分页完成或跳转成功 */
    public void onChangeDivideStatus(int status) {
        // Ignored until build creates the panel.
        if (mProgressPanel != null) {
            mProgressPanel.onDivideStatus(status);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        LinearLayout panel = WindowPanels.panel(getContext());
        mProgressPanel = new ReadProgressPanel(getContext());
        // Applies an init call made before build; later init calls go straight to the panel.
        if (mInited) {
            mProgressPanel.init(mCore, mShowByPage, mMin, mStep);
        }
        mProgressPanel.setListenerSeekBtnClick(mListenerSeekBtnClick);
        mProgressPanel.setOnSeekListener(new ReadProgressPanel.OnSeekListener() {
            @Override
            public void onSeek(View view, float value) {
                if (mListenerSeekChange != null) {
                    mListenerSeekChange.onSeekChange(view, value);
                }
            }
        });
        OnClickListener chapterClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChapterClickListener != null) {
                    mChapterClickListener.onClick(v);
                }
                // The refresh comes after the listener, so the panel shows the position after the
                // jump.
                mProgressPanel.refresh();
            }
        };
        mProgressPanel.setPreNextListener(chapterClick);
        panel.addView(mProgressPanel);
        LinearLayout row = WindowPanels.row(getContext());
        // Its tag "Reset" lets the shared chapter listener tell it apart from Pre and Next.
        WindowPanels.addWeighted(row, WindowPanels.button(getContext(), "恢复跳转前的位置", "Reset", chapterClick));
        panel.addView(row);
        addButtom(panel, 0);
    }
}
