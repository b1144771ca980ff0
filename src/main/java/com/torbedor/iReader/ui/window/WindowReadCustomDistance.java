package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigSummary;

/**
 * 自定义排版窗口：段间距、行间距、上下边距、左右边距四个进度条和“恢复”（重新应用自定义样式及其排版）。
 * <p>
 * 拖动时以 {@link ListenerSeek#adjust(View, int, int)}、松手时以 {@link ListenerSeek#onSeek(View, int, int)}
 * 通知，参数中的进度条即下面四个字段之一；{@link #setInited(boolean)} 之前设置初值不会通知。
 */
@SuppressLint("ViewConstructor")
public class WindowReadCustomDistance extends WindowBase {

    public SeekBar mDuanLine_SeekBar;
    public SeekBar mLineLine_SeekBar;
    public SeekBar mUDLine_SeekBar;
    public SeekBar mLRLine_SeekBar;

    private ConfigSummary mCustomSummary;
    private ListenerSeek mListenerSeek;
    private Runnable mResetListener;
    private boolean mInited;

    /** 每个进度条的最小值和步长，按 duan、line、ud、lr 排列 */
    private final int[] mMins = new int[4];
    private final int[] mSteps = {1, 1, 1, 1};

    public WindowReadCustomDistance(Context context) {
        super(context);
        // 进度条在窗口打开之前就要能设置初值
        mDuanLine_SeekBar = new SeekBar(context);
        mLineLine_SeekBar = new SeekBar(context);
        mUDLine_SeekBar = new SeekBar(context);
        mLRLine_SeekBar = new SeekBar(context);
        SeekBar[] bars = bars();
        for (int i = 0; i < bars.length; i++) {
            final int index = i;
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mInited && mListenerSeek != null) {
                        mListenerSeek.adjust(seekBar, value(index), max(index));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mInited && mListenerSeek != null) {
                        mListenerSeek.onSeek(seekBar, value(index), max(index));
                    }
                }
            });
        }
    }

    private SeekBar[] bars() {
        return new SeekBar[]{mDuanLine_SeekBar, mLineLine_SeekBar, mUDLine_SeekBar, mLRLine_SeekBar};
    }

    private int value(int index) {
        return bars()[index].getProgress() * mSteps[index] + mMins[index];
    }

    private int max(int index) {
        return bars()[index].getMax() * mSteps[index] + mMins[index];
    }

    /** 正在自定义的样式 */
    public void setCustomSummary(ConfigSummary summary) {
        mCustomSummary = summary;
    }

    public ConfigSummary getCustomSummary() {
        return mCustomSummary;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    /** “恢复”按钮 */
    public void setOnResetListener(Runnable listener) {
        mResetListener = listener;
    }

    /** 初值设置完毕，之后的拖动才会通知 */
    public void setInited(boolean inited) {
        mInited = inited;
    }

    /** 段间距：最大值、最小值、步长、当前值 */
    public void setDuanDistance(int max, int min, int step, int cur) {
        setDistance(0, max, min, step, cur);
    }

    /** 行间距 */
    public void setLineDistance(int max, int min, int step, int cur) {
        setDistance(1, max, min, step, cur);
    }

    /** 上下边距 */
    public void setUDDistance(int max, int min, int step, int cur) {
        setDistance(2, max, min, step, cur);
    }

    /** 左右边距 */
    public void setLRDistance(int max, int min, int step, int cur) {
        setDistance(3, max, min, step, cur);
    }

    private void setDistance(int index, int max, int min, int step, int cur) {
        mMins[index] = min;
        mSteps[index] = Math.max(1, step);
        SeekBar bar = bars()[index];
        bar.setMax(Math.max(0, (max - min) / mSteps[index]));
        bar.setProgress((WindowPanels.clamp(cur, min, max) - min) / mSteps[index]);
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);
        String[] names = {"段间距", "行间距", "上下边距", "左右边距"};
        SeekBar[] bars = bars();
        for (int i = 0; i < bars.length; i++) {
            LinearLayout row = WindowPanels.row(context);
            WindowPanels.addWrap(row, WindowPanels.text(context, names[i]));
            WindowPanels.addWeighted(row, bars[i]);
            panel.addView(row);
        }
        LinearLayout row = WindowPanels.row(context);
        WindowPanels.addWeighted(row, WindowPanels.button(context, "恢复", "RESET", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResetListener != null) {
                    mResetListener.run();
                }
            }
        }));
        panel.addView(row);
        addButtom(panel, 0);
    }
}
