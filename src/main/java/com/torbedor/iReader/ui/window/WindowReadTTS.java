/*
 * Builds the text-to-speech panel: a speed bar, a local/online mode switch, a scrollable list of
 * voices for the current mode, and buttons for the timer, the companion audio and stopping. init
 * and setTTSCheckText store values that build and refreshMode later turn into views, and every
 * user action is reported to ListenerTTSWindow. Voice data is kept in two-slot arrays indexed by
 * MODE_LOCAL and MODE_ONLINE. A mode change can be refused by the listener.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;

/**
 * 听书窗口：语速、朗读方式（本地/在线）、发音人、定时关闭、伴听和退出听书。
 */
@SuppressLint("ViewConstructor")
public class WindowReadTTS extends WindowBase {

    private static final int MODE_LOCAL = 0;
    private static final int MODE_ONLINE = 1;
    private static final int SPEED_MAX = 100;

    private int mSpeed;
    private int mTimeout;
    /**
     * Row 0 holds local voice ids and row 1 online ids, with display names in mVoiceNames at the
     * same positions. Both start empty, so lookups work before init.
     */
    private String[][] mVoices = {new String[0], new String[0]};
    private String[][] mVoiceNames = {new String[0], new String[0]};
    private String mCurrentVoice;
    private int mMode;
    /** 本地和在线各自选中的发音人 */
    private final String[] mModeVoice = new String[2];
    /**
     * This flag is only read in build, so showRelationTing must be called before the window is
     * built.
     */
    private boolean mShowRelationTing;

    private ListenerTTSWindow mListener;
    private TextView[] mModeViews;
    private LinearLayout mVoiceRow;
    private TextView mTimeoutView;

    public WindowReadTTS(Context context) {
        super(context);
    }

    /** 本书有可伴听的有声书时显示伴听按钮 */
    public void showRelationTing() {
        mShowRelationTing = true;
    }

    public void setListener(ListenerTTSWindow listener) {
        mListener = listener;
    }

    /**
     * @param speed        语速
     * @param timeout      定时关闭序号
     * @param localVoices  本地发音人
     * @param onlineVoices 在线发音人
     * @param localNames   本地发音人名称
     * @param onlineNames  在线发音人名称
     * @param currentVoice 当前发音人
     */
    public void init(int speed, int timeout, String[] localVoices, String[] onlineVoices, String[] localNames,
                     String[] onlineNames, String currentVoice) {
        // The speed is passed through WindowPanels.clamp with the bounds 0 and SPEED_MAX, which is
        // also the seek bar range.
        mSpeed = WindowPanels.clamp(speed, 0, SPEED_MAX);
        mTimeout = timeout;
        // Null arrays become empty ones, so voiceOf and refreshMode can loop without null checks.
        mVoices = new String[][]{orEmpty(localVoices), orEmpty(onlineVoices)};
        mVoiceNames = new String[][]{orEmpty(localNames), orEmpty(onlineNames)};
        mCurrentVoice = currentVoice;
    }

    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    /**
     * 选中朗读方式和两种方式各自的发音人
     *
     * @param mode    0 本地，1 在线
     * @param voiceL  本地发音人
     * @param voiceO  在线发音人
     */
    public void setTTSCheckText(int mode, String voiceL, String voiceO) {
        // Any mode other than MODE_ONLINE is treated as local. Before build, refreshMode returns
        // early, and build applies the state later.
        mMode = mode == MODE_ONLINE ? MODE_ONLINE : MODE_LOCAL;
        mModeVoice[MODE_LOCAL] = voiceL;
        mModeVoice[MODE_ONLINE] = voiceO;
        refreshMode();
    }

    /** 显示定时关闭序号 */
    public void setTTSTimeout(int position) {
        mTimeout = position;
        if (mTimeoutView != null) {
            // Before build there is no label yet. build calls this again with the stored index.
            mTimeoutView.setText("定时：" + WindowReadTTSTimeOut.timeoutName(position));
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);

        LinearLayout speedRow = WindowPanels.row(context);
        WindowPanels.addWrap(speedRow, WindowPanels.text(context, "语速"));
        SeekBar speedBar = WindowPanels.seekBar(context, SPEED_MAX, 0, mSpeed);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is reported only when the finger lifts, so one drag sends a single
                // change.
                mSpeed = seekBar.getProgress();
                if (mListener != null) {
                    mListener.onChangeSpeed(mSpeed);
                }
            }
        });
        WindowPanels.addWeighted(speedRow, speedBar);
        panel.addView(speedRow);

        LinearLayout modeRow = WindowPanels.row(context);
        mModeViews = new TextView[2];
        String[] modeNames = {"本地朗读", "在线朗读"};
        for (int i = 0; i < 2; i++) {
            final int mode = i;
            mModeViews[i] = WindowPanels.button(context, modeNames[i], i, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the mode already shown does nothing. Without a listener, the mode
                    // cannot change.
                    if (mode == mMode || mListener == null) {
                        return;
                    }
                    // The listener gets the target mode and its voice, and can refuse by returning
                    // false, in which case the selection and the voice row stay as they are.
                    if (mListener.onChangeMode(mode, voiceOf(mode))) {
                        mMode = mode;
                        refreshMode();
                    }
                }
            });
            WindowPanels.addWeighted(modeRow, mModeViews[i]);
        }
        panel.addView(modeRow);

        mVoiceRow = WindowPanels.row(context);
        HorizontalScrollView voiceScroll = new HorizontalScrollView(context);
        voiceScroll.setHorizontalScrollBarEnabled(false);
        voiceScroll.addView(mVoiceRow);
        panel.addView(voiceScroll);

        LinearLayout actionRow = WindowPanels.row(context);
        mTimeoutView = WindowPanels.button(context, "", "TIMEOUT", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowTimeout();
                }
            }
        });
        WindowPanels.addWeighted(actionRow, mTimeoutView);
        if (mShowRelationTing) {
            WindowPanels.addWeighted(actionRow, WindowPanels.button(context, "伴听", "TING", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onJumpTing();
                    }
                }
            }));
        }
        WindowPanels.addWeighted(actionRow, WindowPanels.button(context, "退出听书", "STOP", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStop();
                }
            }
        }));
        panel.addView(actionRow);
        addButtom(panel, 0);
        // These two calls apply values stored before build, now that the timer label and the mode
        // views exist.
        setTTSTimeout(mTimeout);
        refreshMode();
    }

    /** 该方式选中的发音人，没有时用当前发音人或列表中的第一个 */
    private String voiceOf(int mode) {
        // Example: for the online mode with no stored choice, a current voice found in the online
        // list wins. Otherwise the first online voice is used, or null when the list is empty.
        if (mModeVoice[mode] != null) {
            return mModeVoice[mode];
        }
        if (mCurrentVoice != null && indexOf(mVoices[mode], mCurrentVoice) >= 0) {
            return mCurrentVoice;
        }
        return mVoices[mode].length > 0 ? mVoices[mode][0] : null;
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private void refreshMode() {
        if (mModeViews == null) {
            return;
        }
        for (int i = 0; i < mModeViews.length; i++) {
            mModeViews[i].setSelected(i == mMode);
        }
        // The voice row is rebuilt from scratch on every mode change, so it only ever lists the
        // current mode's voices.
        mVoiceRow.removeAllViews();
        final int mode = mMode;
        String selected = voiceOf(mode);
        String[] voices = mVoices[mode];
        String[] names = mVoiceNames[mode];
        for (int i = 0; i < voices.length; i++) {
            final String voice = voices[i];
            // When a name is missing or the names array is shorter than the voices array, the
            // voice id is shown instead.
            final String name = i < names.length && names[i] != null ? names[i] : voice;
            TextView item = WindowPanels.button(getContext(), name, voice, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the choice for this mode only, so switching modes back later restores
                    // it. Selection is then moved by comparing each child to the tapped view.
                    mModeVoice[mode] = voice;
                    for (int j = 0; j < mVoiceRow.getChildCount(); j++) {
                        mVoiceRow.getChildAt(j).setSelected(mVoiceRow.getChildAt(j) == v);
                    }
                    if (mListener != null) {
                        mListener.onChangeVoice(mode, voice, name);
                    }
                }
            });
            item.setSelected(voice != null && voice.equals(selected));
            WindowPanels.addWrap(mVoiceRow, item);
        }
    }
}
