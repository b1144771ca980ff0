/*
 * Builds the auto-scroll panel into the bottom area of WindowBase: a speed row, a speed label and
 * a row holding the mode and stop buttons. init, setAutoScrollListener and setAotoScrollText can
 * be called before or after build, because they store their values and build applies them. Every
 * speed change, whether from the buttons or from a finished drag, passes through changeSpeed.
 * changeSpeed bounds the value, moves the bar and tells ListenerAutoScroll.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * 自动阅读窗口：速度进度条、减速/加速、切换自动阅读方式、退出自动阅读。
 * <p>
 * 速度改变交给 {@link ListenerAutoScroll#changeSpeed(int, int)}（减速 -1、加速 1、拖动 0），
 * 退出交给 {@link ListenerAutoScroll#changeScrollStatus(boolean)}，切换方式交给 {@link #setAutoScrollListener}。
 */
@SuppressLint("ViewConstructor")
public class WindowAutoScroll extends WindowBase {

    /** 自动阅读方式 0 为覆盖翻页，1 为滚屏 */
    private static final String[] MODE_NAMES = {"覆盖", "滚屏"};
    private static final int SPEED_STEP = 1;

    /**
     * Defaults used when build runs before init; the bar stores the speed minus mMin.
     */
    private int mMax = 100;
    private int mMin = 1;
    private int mSpeed = 50;
    private int mMode;

    private SeekBar mSeekBar;
    private TextView mSpeedView;
    private TextView mModeView;
    private ListenerAutoScroll mListenerAutoScroll;
    private View.OnClickListener mModeListener;

    public WindowAutoScroll(Context context) {
        super(context);
    }

    /**
     * @param max 最大速度
     * @param min 最小速度
     * @param cur 当前速度
     */
    public void init(int max, int min, int cur) {
        mMax = max;
        mMin = min;
        mSpeed = WindowPanels.clamp(cur, min, max);
        // Before build there is no bar yet; the stored values are used when build creates it.
        if (mSeekBar != null) {
            mSeekBar.setMax(mMax - mMin);
            mSeekBar.setProgress(mSpeed - mMin);
            updateSpeedView();
        }
    }

    public void setListenerAutoScroll(ListenerAutoScroll listener) {
        mListenerAutoScroll = listener;
    }

    /** 切换自动阅读方式按钮的点击 */
    public void setAutoScrollListener(View.OnClickListener listener) {
        mModeListener = listener;
        if (mModeView != null) {
            mModeView.setOnClickListener(listener);
        }
    }

    /** 显示当前的自动阅读方式，按钮上写的是可切换到的方式 */
    public void setAotoScrollText(int mode) {
        // Any mode other than 1 counts as 0, which keeps the MODE_NAMES index in range.
        mMode = mode == 1 ? 1 : 0;
        if (mModeView != null) {
            // Shows the other mode: in mode 0 (覆盖) the button reads 滚屏模式.
            mModeView.setText(MODE_NAMES[1 - mMode] + "模式");
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);
        LinearLayout speedRow = WindowPanels.row(context);
        WindowPanels.addWrap(speedRow, WindowPanels.button(context, "减速", "SLOW", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(mSpeed - SPEED_STEP, -1);
            }
        }));
        mSeekBar = WindowPanels.seekBar(context, mMax, mMin, mSpeed);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While the user drags, only the label follows the bar; the listener hears
                    // once, when the drag stops.
                    mSpeed = progress + mMin;
                    updateSpeedView();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeSpeed(seekBar.getProgress() + mMin, 0);
            }
        });
        WindowPanels.addWeighted(speedRow, mSeekBar);
        WindowPanels.addWrap(speedRow, WindowPanels.button(context, "加速", "FAST", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(mSpeed + SPEED_STEP, 1);
            }
        }));
        panel.addView(speedRow);
        mSpeedView = WindowPanels.text(context, "");
        panel.addView(mSpeedView);

        LinearLayout actionRow = WindowPanels.row(context);
        // Gets a null listener if setAutoScrollListener has not run yet; a later call to it
        // attaches the listener then.
        mModeView = WindowPanels.button(context, "", "MODE", mModeListener);
        Util.setContentDesc(mModeView, "auto_scroll_mode");
        WindowPanels.addWeighted(actionRow, mModeView);
        TextView stop = WindowPanels.button(context, "退出自动阅读", "STOP", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListenerAutoScroll != null) {
                    // Stopping passes false to changeScrollStatus; nothing in this class closes
                    // the window here.
                    mListenerAutoScroll.changeScrollStatus(false);
                }
            }
        });
        Util.setContentDesc(stop, "auto_scroll_stop");
        WindowPanels.addWeighted(actionRow, stop);
        panel.addView(actionRow);
        addButtom(panel, 0);
        // Applies the values stored before build, now that the views exist.
        setAotoScrollText(mMode);
        updateSpeedView();
    }

    private void changeSpeed(int speed, int speedChange) {
        int value = WindowPanels.clamp(speed, mMin, mMax);
        // Button presses that change nothing are dropped: at speed 100 with max 100, 加速 sends no
        // callback. A finished drag always reports, even when it ends on the same value.
        if (value == mSpeed && speedChange != 0) {
            return;
        }
        mSpeed = value;
        // The bar exists here because changeSpeed is only reached from controls made in build.
        mSeekBar.setProgress(mSpeed - mMin);
        updateSpeedView();
        if (mListenerAutoScroll != null) {
            mListenerAutoScroll.changeSpeed(mSpeed, speedChange);
        }
    }

    private void updateSpeedView() {
        if (mSpeedView != null) {
            mSpeedView.setText("速度：" + mSpeed);
        }
    }
}
