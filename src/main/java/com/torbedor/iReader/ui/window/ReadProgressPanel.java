/*
 * Builds a title line over a row of chapter, step and seek controls, and keeps them in step with a
 * LayoutCore. init stores the core and the mode, then calls refresh, which reads the position from
 * the core. setRange replaces the page range, and onDivideStatus locks the panel while pages are
 * laid out. Three listeners receive finished drags, step taps and chapter taps. The seek bar
 * always counts from 0, so every read and write shifts by mMin.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;

import java.util.Locale;

/**
 * 阅读进度面板（阅读菜单和进度窗口共用）：当前章节和进度、上一章/下一章、减/加一步和进度条。
 * <p>
 * 按页显示时进度是页码，取值 [min, max]；按百分比显示时是全书的万分比 [0, 10000]，由当前章序号和页在章内的位置算出。
 * 上一章/下一章按钮的 tag 为 "Pre"/"Next"，交给 preNext 监听；减/加按钮交给 {@link ListenerSeekBtnClick}，
 * 在最小值上减时 isFirst 为 true，在最大值上加时 isLast 为 true。
 */
@SuppressLint("ViewConstructor")
final class ReadProgressPanel extends LinearLayout {

    /** 按百分比显示时的最大值 */
    static final int PERCENT_MAX = 10000;
    /** 分页状态：分页完成 */
    static final int DIVIDE_DONE = 99;

    interface OnSeekListener {
        void onSeek(View view, float value);
    }

    /**
     * Null until init; while it is null, refresh does nothing and the title shows no chapter name.
     */
    private LayoutCore mCore;
    private boolean mByPage;
    private int mMin;
    private int mMax = PERCENT_MAX;
    private int mStep = 1;
    /**
     * True while layout is in progress; refresh and the step buttons do nothing while it is set.
     */
    private boolean mDividing;

    private final TextView mTitleView;
    private final SeekBar mSeekBar;
    private OnSeekListener mSeekListener;
    private ListenerSeekBtnClick mBtnListener;
    private View.OnClickListener mPreNextListener;

    ReadProgressPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mTitleView = WindowPanels.text(context, "");
        addView(mTitleView);

        LinearLayout row = WindowPanels.row(context);
        View.OnClickListener preNext = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreNextListener != null) {
                    mPreNextListener.onClick(v);
                }
            }
        };
        View.OnClickListener step = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "+" steps forward by mStep and any other tag steps backward, e.g. with mStep
                // 3 the minus button sends an offset of -3.
                onStepClick("+".equals(v.getTag()) ? mStep : -mStep);
            }
        };
        WindowPanels.addWrap(row, WindowPanels.button(context, "上一章", "Pre", preNext));
        WindowPanels.addWrap(row, WindowPanels.button(context, "－", "-", step));
        mSeekBar = WindowPanels.seekBar(context, mMax, mMin, 0);
        WindowPanels.addWeighted(row, mSeekBar);
        WindowPanels.addWrap(row, WindowPanels.button(context, "＋", "+", step));
        WindowPanels.addWrap(row, WindowPanels.button(context, "下一章", "Next", preNext));
        addView(row);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the title while the thumb moves; the seek listener
                // is told once, on release.
                if (fromUser) {
                    showValue(progress + mMin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekListener != null) {
                    mSeekListener.onSeek(ReadProgressPanel.this, seekBar.getProgress() + mMin);
                }
            }
        });
    }

    void init(LayoutCore core, boolean byPage, int min, int step) {
        mCore = core;
        mByPage = byPage;
        // Percent mode always starts at 0 whatever min is passed, so the bar spans 0 to 10000.
        mMin = byPage ? min : 0;
        // A step below 1 is raised to 1, so the step offset is never 0.
        mStep = Math.max(1, step);
        if (!byPage) {
            mMax = PERCENT_MAX;
        } else if (mMax < mMin) {
            mMax = mMin;
        }
        refresh();
    }

    /** 按页显示时由外部给出的范围和当前页 */
    void setRange(int max, int min, int cur) {
        if (!mByPage) {
            return;
        }
        mMin = min;
        mMax = Math.max(min, max);
        // E.g. max 120, min 1, cur 30: the bar gets max 119 and progress 29, and getValue gives
        // back 30.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(WindowPanels.clamp(cur, mMin, mMax) - mMin);
        showValue(getValue());
    }

    int getMax() {
        return mMax;
    }

    int getMin() {
        return mMin;
    }

    int getValue() {
        return mSeekBar.getProgress() + mMin;
    }

    void setOnSeekListener(OnSeekListener listener) {
        mSeekListener = listener;
    }

    void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mBtnListener = listener;
    }

    void setPreNextListener(View.OnClickListener listener) {
        mPreNextListener = listener;
    }

    /** 从排版核心重新读出当前位置 */
    void refresh() {
        // With no core yet, or with layout still running, the bar and title stay as they are.
        if (mCore == null || mDividing) {
            return;
        }
        int value;
        if (mByPage) {
            value = mCore.getPageIndexCur();
            // A current page beyond the known range widens the range rather than being cut down to
            // mMax.
            if (value > mMax) {
                mMax = value;
            }
        } else {
            value = bookPercent(mCore);
        }
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(WindowPanels.clamp(value, mMin, mMax) - mMin);
        showValue(getValue());
    }

    /**
     * 分页进度：小于 99 时正在分页，进度条不可用并显示分页进度；99 表示分页完成或跳转成功，重新读出位置。
     */
    void onDivideStatus(int status) {
        // Percent mode ignores progress reports and reacts only to the done status, which reads
        // the position again.
        if (!mByPage && status != DIVIDE_DONE) {
            return;
        }
        mDividing = status != DIVIDE_DONE;
        mSeekBar.setEnabled(!mDividing);
        if (mDividing) {
            mTitleView.setText(String.format(Locale.getDefault(), "正在排版 %d%%", Math.max(0, status)));
        } else {
            refresh();
        }
    }

    /** 全书的万分比：已读完的章节加上当前页在章内的位置 */
    static int bookPercent(LayoutCore core) {
        int count = core.getCatalogCount();
        // A book with no catalog entries gives 0 and avoids dividing by zero.
        if (count <= 0) {
            return 0;
        }
        // Finished chapters plus the fraction of the current one, divided by the chapter count:
        // chapter index 2, position 0.5 and 10 chapters give 0.25, which becomes 2500.
        float percent = (core.getChapIndexCur() + core.getPageMinPercentInChapter()) / count;
        return WindowPanels.clamp(Math.round(percent * PERCENT_MAX), 0, PERCENT_MAX);
    }

    private void onStepClick(int offset) {
        if (mDividing || mBtnListener == null) {
            return;
        }
        int value = getValue();
        // isFirst and isLast only report a press past an end; the value itself is passed unchanged
        // and the listener decides what to do. The listener's argument order puts isLast before
        // isFirst.
        boolean isFirst = offset < 0 && value <= mMin;
        boolean isLast = offset > 0 && value >= mMax;
        mBtnListener.onClick(value, offset, isLast, isFirst);
    }

    private void showValue(int value) {
        String chapter = mCore == null ? "" : mCore.getChapterNameCur();
        String position;
        if (mByPage) {
            position = value + "/" + mMax;
        } else {
            // The value is in ten-thousandths, so 2500 shows as 25.00%.
            position = String.format(Locale.getDefault(), "%.2f%%", value * 100f / PERCENT_MAX);
        }
        mTitleView.setText(chapter == null || chapter.length() == 0 ? position : chapter + "  " + position);
    }
}
