package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * 亮度窗口：亮度进度条、跟随系统开关、夜间开关和护眼按钮。
 * 子类（字体窗口）在 {@link #onBuildPanel(LinearLayout)} 中往同一面板加入自己的内容。
 * <p>
 * {@link #setOnClickListener}/{@link #setOnLongClickListener} 设置的是护眼按钮的点击和长按。
 */
@SuppressLint("ViewConstructor")
public class WindowReadBright extends WindowBase {

    private int mMax = 100;
    private int mMin;
    private int mCur;
    private int mStep = 1;
    private boolean mSysBright;
    private boolean mNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    private boolean mShowNight = true;

    private SeekBar mSeekBar;
    private TextView mSysView;
    private TextView mNightView;
    private ImageView mEyeView;
    private TextView mEyeText;
    private int mEyeRes;
    private String mEyeColor;

    private ListenerBright mListenerBright;
    private OnClickListener mEyeClickListener;
    private OnLongClickListener mEyeLongClickListener;

    public WindowReadBright(Context context) {
        super(context);
    }

    /**
     * @param max       最大亮度
     * @param min       最小亮度
     * @param cur       当前亮度
     * @param step      进度条步长
     * @param sysBright 是否跟随系统亮度
     */
    public void init(int max, int min, int cur, int step, boolean sysBright) {
        mMax = max;
        mMin = min;
        mCur = WindowPanels.clamp(cur, min, max);
        mStep = Math.max(1, step);
        mSysBright = sysBright;
        if (mSeekBar != null) {
            mSeekBar.setMax(mMax - mMin);
            mSeekBar.setProgress(mCur - mMin);
            updateSysView();
        }
    }

    /** 是否显示夜间开关，需在 build 之前设置 */
    protected void setShowNight(boolean showNight) {
        mShowNight = showNight;
    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    /** 显示跟随系统亮度开关的状态（不回调） */
    public void setEnableSysBright(boolean enable) {
        mSysBright = enable;
        updateSysView();
    }

    /** 亮度被手动调整后，显示保存下来的跟随系统开关状态（不回调） */
    public void onChangeSysSwitch(boolean isSys) {
        mSysBright = isSys;
        updateSysView();
    }

    /** 显示夜间开关的状态（不回调） */
    public void setNightCheck(boolean night) {
        mNight = night;
        if (mNightView != null) {
            mNightView.setSelected(night);
        }
    }

    /**
     * 护眼按钮的图标和文字颜色
     */
    public void setEyeProctectBg(int resId, String color) {
        mEyeRes = resId;
        mEyeColor = color;
        if (mEyeView != null) {
            mEyeView.setImageResource(resId);
            mEyeText.setTextColor(Color.parseColor(color));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mEyeClickListener = l;
        if (mEyeView != null) {
            mEyeView.setOnClickListener(l);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        mEyeLongClickListener = l;
        if (mEyeView != null) {
            mEyeView.setOnLongClickListener(l);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        LinearLayout panel = WindowPanels.panel(getContext());
        LinearLayout row = WindowPanels.row(getContext());
        WindowPanels.addWrap(row, WindowPanels.text(getContext(), "亮度"));
        mSeekBar = WindowPanels.seekBar(getContext(), mMax, mMin, mCur);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                int value = (progress / mStep) * mStep + mMin;
                mCur = value;
                if (mListenerBright != null) {
                    mListenerBright.onChangeBright(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        WindowPanels.addWeighted(row, mSeekBar);
        mSysView = WindowPanels.button(getContext(), "系统", "SYS", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSysBright = !mSysBright;
                updateSysView();
                if (mListenerBright != null) {
                    mListenerBright.onSwitchSys(mSysBright);
                }
            }
        });
        WindowPanels.addWrap(row, mSysView);
        if (mShowNight) {
            mNightView = WindowPanels.button(getContext(), "夜间", "NIGHT", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNight = !mNight;
                    v.setSelected(mNight);
                    if (mListenerBright != null) {
                        mListenerBright.onSwitchNight(mNight);
                    }
                }
            });
            mNightView.setSelected(mNight);
            WindowPanels.addWrap(row, mNightView);
        }
        LinearLayout eye = new LinearLayout(getContext());
        eye.setOrientation(LinearLayout.VERTICAL);
        mEyeView = new ImageView(getContext());
        mEyeView.setTag("PROTECT_EYES");
        int size = Util.dipToPixel(getContext(), 24);
        eye.addView(mEyeView, new LinearLayout.LayoutParams(size, size));
        mEyeText = WindowPanels.text(getContext(), "护眼");
        eye.addView(mEyeText);
        if (mEyeRes != 0) {
            mEyeView.setImageResource(mEyeRes);
            mEyeText.setTextColor(Color.parseColor(mEyeColor));
        }
        eye.setSelected(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        mEyeView.setOnClickListener(mEyeClickListener);
        mEyeView.setOnLongClickListener(mEyeLongClickListener);
        Util.setContentDesc(mEyeView, "eye_protect");
        WindowPanels.addWrap(row, eye);
        panel.addView(row);
        updateSysView();
        onBuildPanel(panel);
        addButtom(panel, 0);
    }

    /** 子类往面板加入内容 */
    protected void onBuildPanel(LinearLayout panel) {
    }

    private void updateSysView() {
        if (mSysView != null) {
            mSysView.setSelected(mSysBright);
            // 跟随系统时进度条以半透明显示
            mSeekBar.setAlpha(mSysBright ? 0.5f : 1f);
        }
    }
}
