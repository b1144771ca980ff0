/*
 * Builds a settings panel with a row of page-turn effect buttons, each tagged with an Integer
 * effect type, and a row of six icon-and-label buttons tagged with strings. Clicks and long clicks
 * go through small forwarders to listeners that are looked up at click time, so they can be set in
 * any order. Icon, label and selection setters may run before build: they store their values in
 * arrays, and build applies them when it creates the views.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * 更多设置窗口：翻页方式（按钮 tag 为翻页效果的 Integer，3 为滚动翻页）和
 * 听书/自动阅读/横竖屏/护眼/全屏翻页/更多设置按钮（tag 为 "TTS"、"AUTO"、"SCREEN"、"PROTECT_EYES"、
 * "FULL_SCREEN_FLIP"、"SETTING"）。
 * <p>
 * 翻页方式按钮交给 {@link #setOnReadTypeClickListener}，其它按钮交给 {@link #setOnClickListener}，
 * 长按交给 {@link #setOnViewLongClickListener}。
 */
@SuppressLint("ViewConstructor")
public class WindowReadType extends WindowBase {

    /** 翻页效果：tag 值和名称 */
    private static final int[] EFFECT_TYPES = {0, 1, 2, 3};
    private static final String[] EFFECT_NAMES = {"无", "仿真", "覆盖", "滚动"};

    private static final String[] BUTTON_TAGS = {"TTS", "AUTO", "SCREEN", "PROTECT_EYES", "FULL_SCREEN_FLIP", "SETTING"};
    private static final String[] BUTTON_NAMES = {"听书", "自动阅读", "横屏", "护眼", "全屏翻页", "更多设置"};

    /**
     * The slots are filled in build, and the setters skip the null entries before that.
     */
    private final TextView[] mEffectViews = new TextView[EFFECT_TYPES.length];
    private final ImageView[] mButtonIcons = new ImageView[BUTTON_TAGS.length];
    private final TextView[] mButtonTexts = new TextView[BUTTON_TAGS.length];
    /**
     * A value of 0 means no icon has been set, and build then leaves the image empty.
     */
    private final int[] mButtonIconRes = new int[BUTTON_TAGS.length];
    /**
     * A copy of BUTTON_NAMES, so that changing the screen button's label does not alter the shared
     * constant.
     */
    private final String[] mButtonLabels = BUTTON_NAMES.clone();

    private OnClickListener mReadTypeListener;
    private OnClickListener mButtonListener;
    private OnLongClickListener mLongClickListener;
    private int mSelectedType = -1;
    private boolean mScreenHor;

    public WindowReadType(Context context) {
        super(context);
        // The starting selection comes from the current read config, and build then applies it to
        // the effect buttons.
        mSelectedType = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
    }

    public void setOnReadTypeClickListener(OnClickListener l) {
        mReadTypeListener = l;
    }

    /**
     * Overrides the View method: the listener is stored for the six string-tagged buttons and not
     * attached to the window view itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mButtonListener = l;
    }

    public void setOnViewLongClickListener(OnLongClickListener l) {
        mLongClickListener = l;
    }

    /** 选中被点的翻页方式按钮 */
    public void setPageItemSelector(View view) {
        if (view != null && view.getTag() instanceof Integer) {
            setPageItemSelector((Integer) view.getTag());
        }
    }

    /** 选中翻页效果 type */
    public void setPageItemSelector(int type) {
        mSelectedType = type;
        for (TextView view : mEffectViews) {
            if (view != null) {
                // The Integer tag is unboxed and compared with the type, so the button whose tag
                // equals the type is selected.
                view.setSelected(((Integer) view.getTag()) == type);
            }
        }
    }

    /** 护眼按钮图标 */
    public void setEyeProctectBg(int resId) {
        // Index 3 is the "PROTECT_EYES" slot in BUTTON_TAGS.
        setButtonIcon(3, resId);
    }

    /** 全屏翻页按钮图标 */
    public void setFullScreenNextPage(int resId) {
        // Index 4 is the "FULL_SCREEN_FLIP" slot in BUTTON_TAGS.
        setButtonIcon(4, resId);
    }

    /**
     * 横竖屏按钮
     *
     * @param isHor 当前是否竖屏（按钮用于切到横屏）
     */
    public void setAdjustScreenStatus(boolean isHor, int resId, String text) {
        mScreenHor = isHor;
        // Index 2 is the "SCREEN" slot. The label is also stored, so a build that comes later
        // shows the new text.
        mButtonLabels[2] = text;
        if (mButtonTexts[2] != null) {
            mButtonTexts[2].setText(text);
            // The label is selected when isHor is false. build applies the same rule from
            // mScreenHor.
            mButtonTexts[2].setSelected(!isHor);
        }
        setButtonIcon(2, resId);
    }

    private void setButtonIcon(int index, int resId) {
        mButtonIconRes[index] = resId;
        if (mButtonIcons[index] != null) {
            mButtonIcons[index].setImageResource(resId);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);

        LinearLayout effectRow = WindowPanels.row(context);
        WindowPanels.addWrap(effectRow, WindowPanels.text(context, "翻页"));
        OnClickListener effectClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReadTypeListener != null) {
                    mReadTypeListener.onClick(v);
                }
            }
        };
        for (int i = 0; i < EFFECT_TYPES.length; i++) {
            mEffectViews[i] = WindowPanels.button(context, EFFECT_NAMES[i], EFFECT_TYPES[i], effectClick);
            // Each effect button gets a content description of the form "page_effect/3".
            Util.setContentDesc(mEffectViews[i], "page_effect/" + EFFECT_TYPES[i]);
            WindowPanels.addWeighted(effectRow, mEffectViews[i]);
        }
        panel.addView(effectRow);

        LinearLayout buttonRow = WindowPanels.row(context);
        OnClickListener buttonClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonListener != null) {
                    mButtonListener.onClick(v);
                }
            }
        };
        OnLongClickListener longClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click counts as handled only when a listener exists and returns true.
                return mLongClickListener != null && mLongClickListener.onLongClick(v);
            }
        };
        int iconSize = Util.dipToPixel(context, 24);
        for (int i = 0; i < BUTTON_TAGS.length; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            item.setTag(BUTTON_TAGS[i]);
            item.setOnClickListener(buttonClick);
            item.setOnLongClickListener(longClick);
            mButtonIcons[i] = new ImageView(context);
            if (mButtonIconRes[i] != 0) {
                mButtonIcons[i].setImageResource(mButtonIconRes[i]);
            }
            item.addView(mButtonIcons[i], new LinearLayout.LayoutParams(iconSize, iconSize));
            mButtonTexts[i] = WindowPanels.text(context, mButtonLabels[i]);
            item.addView(mButtonTexts[i]);
            // The content description is the lowercased tag, for example "full_screen_flip".
            Util.setContentDesc(item, BUTTON_TAGS[i].toLowerCase());
            WindowPanels.addWeighted(buttonRow, item);
        }
        mButtonTexts[2].setSelected(!mScreenHor);
        panel.addView(buttonRow);
        addButtom(panel, 0);
        // Applied last, after every effect view exists, so the selection stored in the constructor
        // or by an earlier setter is highlighted.
        setPageItemSelector(mSelectedType);
    }
}
