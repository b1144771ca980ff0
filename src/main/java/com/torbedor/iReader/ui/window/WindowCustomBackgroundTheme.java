package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.BgImageConfig;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.tools.Util;

import java.io.File;

/**
 * 自定义背景窗口：文字颜色、背景颜色或背景图片、选择图片和使用自定义主题。
 * <p>
 * 颜色/图片项以 {@link OnViewClickListener#onItemClick} 通知：position 1 为文字颜色（view 的 tag 是 Integer 颜色），
 * 2 为背景（tag 是 Integer 颜色或 {@link BgImageConfig}）。按钮以 {@link OnViewClickListener#onViewClick} 通知：
 * position 3 为选择图片，4 为使用自定义主题。style 都是自定义主题 {@link #getCustomSummary()}。
 */
@SuppressLint("ViewConstructor")
public class WindowCustomBackgroundTheme extends WindowBase {

    public static final int POSITION_FONT_COLOR = 1;
    public static final int POSITION_BG = 2;
    public static final int POSITION_PICK_IMAGE = 3;
    public static final int POSITION_USE = 4;

    private static final String THEME_USER = "theme_user";
    private static final int[] FONT_COLORS = {0xFF333333, 0xFF000000, 0xFF5B4636, 0xFF2F4F2F, 0xFF9E9E9E, 0xFFDDDDDD};
    private static final int[] BG_COLORS = {0xFFF6F1E7, 0xFFFFFFFF, 0xFFCCE8CF, 0xFFE9DCC0, 0xFFDCE6F0, 0xFF1C1C1C};

    public interface OnViewClickListener {
        /** 选择图片（3）、使用自定义主题（4） */
        void onViewClick(View imageView, int position, ConfigSummary style);

        /** 文字颜色（1）、背景颜色或图片（2） */
        void onItemClick(View imageView, int position, ConfigSummary style);
    }

    private final ConfigSummary mCustomSummary = new ConfigSummary(THEME_USER, "自定义");
    private UserStoreConfig mUserConfig = UserStoreConfig.load();
    private OnViewClickListener mListener;
    private LinearLayout mFontRow;
    private LinearLayout mBgRow;
    private LinearLayout mPanel;
    private boolean mPortrait = true;
    private int mWindowWidth;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        mListener = listener;
    }

    /** 自定义主题 */
    public ConfigSummary getCustomSummary() {
        return mCustomSummary;
    }

    /**
     * 屏幕方向、沉浸式和可用的宽高；横屏时面板宽度不超过 width
     */
    public void setWindowInfo(boolean portrait, boolean immersive, int width, int height) {
        mPortrait = portrait;
        isImmersive = immersive;
        mWindowWidth = width;
    }

    /** 重新读取保存的自定义颜色/图片（例如选择图片回来后）并刷新选中项 */
    public void resetCurrentTheme() {
        mUserConfig = UserStoreConfig.load();
        if (mBgRow != null) {
            fillBgRow();
            refreshSelection();
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        mPanel = WindowPanels.panel(context);
        mFontRow = WindowPanels.row(context);
        WindowPanels.addWrap(mFontRow, WindowPanels.text(context, "文字"));
        for (int color : FONT_COLORS) {
            WindowPanels.addWrap(mFontRow, swatch(color, color, POSITION_FONT_COLOR));
        }
        mPanel.addView(mFontRow);
        mBgRow = WindowPanels.row(context);
        fillBgRow();
        mPanel.addView(mBgRow);

        LinearLayout actionRow = WindowPanels.row(context);
        WindowPanels.addWeighted(actionRow, WindowPanels.button(context, "选择图片", POSITION_PICK_IMAGE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewClick(v, POSITION_PICK_IMAGE, mCustomSummary);
                }
            }
        }));
        WindowPanels.addWeighted(actionRow, WindowPanels.button(context, "使用", POSITION_USE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewClick(v, POSITION_USE, mCustomSummary);
                }
            }
        }));
        mPanel.addView(actionRow);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                !mPortrait && mWindowWidth > 0 ? mWindowWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addButtom(mPanel, 0, params);
        refreshSelection();
    }

    private void fillBgRow() {
        mBgRow.removeAllViews();
        WindowPanels.addWrap(mBgRow, WindowPanels.text(getContext(), "背景"));
        for (int color : BG_COLORS) {
            WindowPanels.addWrap(mBgRow, swatch(color, color, POSITION_BG));
        }
        String image = mUserConfig.bgImg;
        if (image != null && image.length() > 0 && new File(image).isFile()) {
            View view = swatch(0, new BgImageConfig("自定义图片", image), POSITION_BG);
            view.setBackground(new BitmapDrawable(getResources(), image));
            WindowPanels.addWrap(mBgRow, view);
        }
    }

    /** 一个颜色块，tag 为点击时交出的颜色或图片 */
    private View swatch(int color, Object tag, final int position) {
        View view = new View(getContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(Util.dipToPixel(getContext(), 1), 0xFF888888);
        view.setBackground(drawable);
        int size = Util.dipToPixel(getContext(), 32);
        int margin = Util.dipToPixel(getContext(), 6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = margin;
        params.rightMargin = margin;
        view.setLayoutParams(params);
        view.setTag(tag);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == POSITION_FONT_COLOR) {
                    mUserConfig.fontColor = (Integer) v.getTag();
                } else if (v.getTag() instanceof Integer) {
                    mUserConfig.bgColor = (Integer) v.getTag();
                    mUserConfig.useBgImg = false;
                } else {
                    mUserConfig.useBgImg = true;
                }
                refreshSelection();
                if (mListener != null) {
                    mListener.onItemClick(v, position, mCustomSummary);
                }
            }
        });
        return view;
    }

    private void refreshSelection() {
        for (int i = 0; i < mFontRow.getChildCount(); i++) {
            View child = mFontRow.getChildAt(i);
            mark(child, child.getTag() instanceof Integer && (Integer) child.getTag() == mUserConfig.fontColor);
        }
        for (int i = 0; i < mBgRow.getChildCount(); i++) {
            View child = mBgRow.getChildAt(i);
            Object tag = child.getTag();
            boolean selected = tag instanceof Integer ? !mUserConfig.useBgImg && (Integer) tag == mUserConfig.bgColor
                    : tag instanceof BgImageConfig && mUserConfig.useBgImg;
            mark(child, selected);
        }
    }

    /** 选中的项不透明，其它半透明 */
    private static void mark(View view, boolean selected) {
        if (view.getTag() != null) {
            view.setSelected(selected);
            view.setAlpha(selected ? 1f : 0.6f);
        }
    }
}
