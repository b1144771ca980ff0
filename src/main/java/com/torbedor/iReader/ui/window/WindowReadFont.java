/*
 * Extends the brightness window's panel with rows for font size, font choice, script and
 * orientation switches, and background themes and typesetting styles, and keeps their selected
 * state in step with the reading page. The page hands in the size, listeners, names in use and the
 * available summaries, and these may arrive before or after onBuildPanel creates the rows. Any
 * later change to the lists or names reselects buttons by comparing each button's tag with a name.
 * Clicks do not apply anything here: they go to ListenerFont or StyleListener, and local state
 * changes only when the listener accepts or the item is not the user-defined one. The
 * more-settings window is owned here, opened above this one and closed with it.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.StyleConfig;
import com.torbedor.iReader.read.Config.StyleItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.StyleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 字体窗口：亮度（继承自亮度窗口）、字号、字体、简繁和横竖排、背景主题、排版样式，以及打开“更多设置”
 * （{@link WindowReadType}）。背景主题项以 type 1、排版样式项以 type 2 交给 {@link StyleListener}。
 */
@SuppressLint("ViewConstructor")
public class WindowReadFont extends WindowReadBright {

    /** 上次选中的背景主题在列表中的位置，打开窗口时滚动到该项；打开新书时清零 */
    public static int gLastItemIndex;

    /**
     * Limits are in dp and converted to pixels on each change, while mFontSize holds pixels, so
     * the step of 2 is added to the pixel value directly.
     */
    private static final int FONT_SIZE_STEP = 2;
    private static final int FONT_SIZE_MIN_DP = 10;
    private static final int FONT_SIZE_MAX_DP = 40;
    private static final int FONT_SIZE_DEFAULT_DP = 18;
    /**
     * Name of the user-defined item: a click on it is never marked selected here, and a style with
     * this name maps to the layout of the same name.
     */
    private static final String THEME_USER = "theme_user";

    /**
     * Read only when the panel is built, to pick the starting orientation label; it may be null.
     */
    private final ReadBook mBook;
    /** 0 简体，其它为繁体 */
    private int mLanguageMode;
    /** 0 不支持简繁转换，1 部分支持，2 全部支持 */
    private final int mSupportedLanguages;
    /** 本书是否为 VIP 书（由阅读页给出，供窗口判断 VIP 内容） */
    private boolean mBookVip;
    private final WindowReadType mWindowReadType;

    /**
     * Size in pixels; 0 means default, which shows the default label and makes the first step
     * start from the default dp size.
     */
    private int mFontSize;
    private ListenerFont mListenerFont;
    private StyleListener mStyleListener;

    /**
     * Names in use, matched against button tags, which fillRow sets to item names; a name absent
     * from the lists leaves nothing selected.
     */
    private String mUseTheme;
    private String mUseLayout;
    private String mUseStyle;
    /**
     * Filled from the maps' values by fill; mStyles and mLayouts are paired by position in
     * getStyle2Layout, and no row is ever built for mLayouts.
     */
    private final List<ConfigSummary> mThemes = new ArrayList<ConfigSummary>();
    private final List<ConfigSummary> mStyles = new ArrayList<ConfigSummary>();
    private final List<ConfigSummary> mLayouts = new ArrayList<ConfigSummary>();

    /**
     * These views stay null until onBuildPanel runs, so every setter checks them before touching
     * the UI.
     */
    private TextView mFontSizeView;
    private LinearLayout mThemeRow;
    private LinearLayout mStyleRow;

    public WindowReadFont(FragmentActivity activity, ReadBook book, int languageMode, int supportedLanguages) {
        super(activity);
        mBook = book;
        mLanguageMode = languageMode;
        mSupportedLanguages = supportedLanguages;
        // Created here so getWindowReadType works before the more-settings window is ever shown.
        mWindowReadType = new WindowReadType(activity);
    }

    /** “更多设置”窗口 */
    public WindowReadType getWindowReadType() {
        return mWindowReadType;
    }

    public void setBookVip(boolean bookVip) {
        mBookVip = bookVip;
    }

    /**
     * @param fontSize 当前字号（px），0 表示使用默认字号
     */
    public void setListener(float fontSize, ListenerFont listener) {
        // The pixel size is rounded, e.g. 37.6 becomes 38; 0 keeps the default label.
        mFontSize = Math.round(fontSize);
        mListenerFont = listener;
        updateFontSizeView();
    }

    public void setListenerStyleItem(StyleListener listener) {
        mStyleListener = listener;
    }

    /** 当前使用的背景主题、排版和样式名 */
    public void setUserSet(String theme, String layout, String style) {
        mUseTheme = theme;
        mUseLayout = layout;
        mUseStyle = style;
        // Works before the panel exists because select ignores null rows; onBuildPanel applies the
        // names once the rows are built.
        refreshSelection();
    }

    /** 可选的背景主题、样式和排版，按 map 的顺序显示；第 i 个样式对应第 i 个排版 */
    public void setSummaryMap(Map<String, ? extends ConfigSummary> themes, Map<String, ? extends ConfigSummary> styles,
                              Map<String, ? extends ConfigSummary> layouts) {
        // Each list is rebuilt from scratch, and a null map leaves that list empty.
        fill(mThemes, themes);
        fill(mStyles, styles);
        fill(mLayouts, layouts);
        // Checking mThemeRow alone is enough because onBuildPanel creates both rows together;
        // before that, onBuildPanel fills them from these lists.
        if (mThemeRow != null) {
            fillRow(mThemeRow, mThemes, 1);
            fillRow(mStyleRow, mStyles, 2);
            refreshSelection();
        }
    }

    private static void fill(List<ConfigSummary> list, Map<String, ? extends ConfigSummary> map) {
        list.clear();
        if (map != null) {
            list.addAll(map.values());
        }
    }

    /** 背景主题改变后选中对应项 */
    public void changeThemeSelected(ConfigSummary style) {
        // A null argument is ignored and the previous selection kept.
        if (style != null) {
            mUseTheme = style.name;
            refreshSelection();
        }
    }

    /** 排版样式改变后选中对应项 */
    public void changeStyleSelected(ConfigSummary style) {
        if (style != null) {
            mUseStyle = style.name;
            refreshSelection();
        }
    }

    /**
     * 样式对应的排版：自定义样式对应同名的自定义排版；其它样式取排版列表中同一位置的项，
     * 没有排版列表时按内置的紧凑/标准/宽松对应窄/标准/宽。
     */
    public StyleItem getStyle2Layout(String styleName) {
        String layout;
        // Example: with styles [s0, s1, s2] and layouts [l0, l1, l2], s1 maps to l1; with no
        // layouts, the compact style gets the narrow layout and any other unknown name the normal
        // one.
        if (THEME_USER.equals(styleName)) {
            layout = THEME_USER;
        } else {
            int index = indexOf(mStyles, styleName);
            // The bound check also sends a style whose position has no layout to the built-in
            // mapping.
            if (index >= 0 && index < mLayouts.size()) {
                layout = mLayouts.get(index).name;
            } else if (StyleConfig.STYLE_COMPACT.equals(styleName)) {
                layout = LayoutConfig.LAYOUT_NARROW;
            } else if (StyleConfig.STYLE_LOOSE.equals(styleName)) {
                layout = LayoutConfig.LAYOUT_WIDE;
            } else {
                layout = LayoutConfig.LAYOUT_NORMAL;
            }
        }
        // Side effect: records the chosen layout as the one in use.
        mUseLayout = layout;
        ConfigSummary summary = find(mLayouts, layout);
        // When the layout is not in the list, its name doubles as the summary.
        return new StyleItem(layout, summary == null ? layout : summary.summary);
    }

    private static int indexOf(List<ConfigSummary> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            // Items with a null name are skipped, the first match wins on duplicates, and a null
            // name argument never matches.
            if (list.get(i).name != null && list.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static ConfigSummary find(List<ConfigSummary> list, String name) {
        int index = indexOf(list, name);
        return index < 0 ? null : list.get(index);
    }

    /**
     * Builds four parts in order: the size row, the scrollable font row, the option row, then the
     * theme and style rows, storing the views later setters refresh.
     */
    @Override
    protected void onBuildPanel(LinearLayout panel) {
        final android.content.Context context = getContext();

        // 字号
        LinearLayout sizeRow = WindowPanels.row(context);
        WindowPanels.addWrap(sizeRow, WindowPanels.text(context, "字号"));
        WindowPanels.addWeighted(sizeRow, WindowPanels.button(context, "A-", "SIZE_DOWN", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(-FONT_SIZE_STEP);
            }
        }));
        mFontSizeView = WindowPanels.text(context, "");
        WindowPanels.addWeighted(sizeRow, mFontSizeView);
        WindowPanels.addWeighted(sizeRow, WindowPanels.button(context, "A+", "SIZE_UP", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(FONT_SIZE_STEP);
            }
        }));
        panel.addView(sizeRow);
        // Shows a size given to setListener before this view existed.
        updateFontSizeView();

        // 字体：已安装的字体和下载字体
        LinearLayout fontRow = WindowPanels.row(context);
        WindowPanels.addWrap(fontRow, WindowPanels.text(context, "字体"));
        // Fonts are scanned once per build, so fonts added later appear only when the panel is
        // built again.
        for (final String font : installedFonts()) {
            WindowPanels.addWrap(fontRow, WindowPanels.button(context, font, font, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListenerFont != null) {
                        mListenerFont.onChangeFont(font);
                    }
                }
            }));
        }
        WindowPanels.addWrap(fontRow, WindowPanels.button(context, "下载字体", "LOAD_FONT", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListenerFont != null) {
                    mListenerFont.tryLoadFont();
                }
            }
        }));
        // Wrapped in a horizontal scroller because the font buttons may be wider than the panel.
        panel.addView(scroll(fontRow));

        // 简繁、横竖排、更多
        LinearLayout optionRow = WindowPanels.row(context);
        // The language button exists only when the book supports at least partial conversion.
        if (mSupportedLanguages > 0) {
            // The label names the target script: it offers traditional while in simplified mode
            // and the reverse.
            TextView language = WindowPanels.button(context, mLanguageMode == 0 ? "繁體" : "简体", "LANGUAGE", null);
            language.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean toTraditional = mLanguageMode == 0;
                    // Mode and label change only when the listener accepts the switch; with no
                    // listener the click does nothing.
                    if (mListenerFont != null && mListenerFont.changeLanguage(toTraditional)) {
                        mLanguageMode = toTraditional ? 1 : 0;
                        ((TextView) v).setText(mLanguageMode == 0 ? "繁體" : "简体");
                    }
                }
            });
            WindowPanels.addWeighted(optionRow, language);
        }
        // A one-element array lets the anonymous listener flip the orientation; a null book starts
        // horizontal.
        final boolean[] vertical = {mBook != null && mBook.isVerticalLayout()};
        TextView layout = WindowPanels.button(context, vertical[0] ? "横排" : "竖排", "HV_LAYOUT", null);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with language, the state and the target-orientation label change only when
                // the listener returns true.
                if (mListenerFont != null && mListenerFont.changeHVLayout(!vertical[0])) {
                    vertical[0] = !vertical[0];
                    ((TextView) v).setText(vertical[0] ? "横排" : "竖排");
                }
            }
        });
        WindowPanels.addWeighted(optionRow, layout);
        WindowPanels.addWeighted(optionRow, WindowPanels.button(context, "更多", "MORE", new OnClickListener() {
            @Override
            public void onClick(View v) {
                showReadType();
            }
        }));
        WindowPanels.addWeighted(optionRow, WindowPanels.button(context, "设置", "SETTING", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListenerFont != null) {
                    mListenerFont.gotoSettings();
                }
            }
        }));
        panel.addView(optionRow);

        // 背景主题和排版样式
        mThemeRow = WindowPanels.row(context);
        fillRow(mThemeRow, mThemes, 1);
        final HorizontalScrollView themeScroll = scroll(mThemeRow);
        panel.addView(themeScroll);
        mStyleRow = WindowPanels.row(context);
        fillRow(mStyleRow, mStyles, 2);
        panel.addView(mStyleRow);
        // Applies names set before the rows existed.
        refreshSelection();
        // Posted because child positions are known only after layout; the range check covers a
        // theme list that shrank since the index was saved.
        themeScroll.post(new Runnable() {
            @Override
            public void run() {
                if (gLastItemIndex >= 0 && gLastItemIndex < mThemeRow.getChildCount()) {
                    themeScroll.scrollTo(mThemeRow.getChildAt(gLastItemIndex).getLeft(), 0);
                }
            }
        });
    }

    private HorizontalScrollView scroll(View content) {
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        // The scroll bar is hidden and the content keeps its natural width, so it can be wider
        // than the scroller.
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * Each button's tag is the item name, which select compares later. Theme buttons (type 1) keep
     * their natural width inside a scroller; style buttons (type 2) share the row width equally.
     */
    private void fillRow(LinearLayout row, List<ConfigSummary> items, final int type) {
        row.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final ConfigSummary item = items.get(i);
            final int index = i;
            // A null or empty summary falls back to the item name as the label.
            String label = item.summary == null || item.summary.length() == 0 ? item.name : item.summary;
            TextView view = WindowPanels.button(getContext(), label, item.name, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 1) {
                        // Only theme clicks are remembered, for scrolling on the next open.
                        gLastItemIndex = index;
                    }
                    // The listener is told about every item, including the user-defined one.
                    if (mStyleListener != null) {
                        mStyleListener.onStyleItemSelected(new StyleItem(item.name, item.summary), type);
                    }
                    // 自定义项由另开的窗口决定是否应用，不在此选中
                    if (!THEME_USER.equals(item.name)) {
                        if (type == 1) {
                            mUseTheme = item.name;
                        } else {
                            mUseStyle = item.name;
                        }
                        refreshSelection();
                    }
                }
            });
            if (type == 2) {
                WindowPanels.addWeighted(row, view);
            } else {
                WindowPanels.addWrap(row, view);
            }
        }
    }

    private void refreshSelection() {
        select(mThemeRow, mUseTheme);
        select(mStyleRow, mUseStyle);
    }

    private static void select(LinearLayout row, String name) {
        if (row == null) {
            return;
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // Every child is reset, so the old selection clears; a null name clears the whole row.
            child.setSelected(name != null && name.equals(child.getTag()));
        }
    }

    private void changeFontSize(int step) {
        // Example: if the limits come out as 20 and 80 px and the size is default at 36 px, A+
        // gives 38; at 80 px, A+ clamps back to 80 and returns below.
        int min = Util.dipToPixel(getContext(), FONT_SIZE_MIN_DP);
        int max = Util.dipToPixel(getContext(), FONT_SIZE_MAX_DP);
        int current = mFontSize > 0 ? mFontSize : Util.dipToPixel(getContext(), FONT_SIZE_DEFAULT_DP);
        int size = WindowPanels.clamp(current + step, min, max);
        // At a limit the clamped size equals the current one, so the view and listener are left
        // untouched.
        if (size == mFontSize) {
            return;
        }
        mFontSize = size;
        updateFontSizeView();
        if (mListenerFont != null) {
            mListenerFont.onChangeFontSize(size);
        }
    }

    private void updateFontSizeView() {
        if (mFontSizeView != null) {
            // A size of 0 shows the default label rather than a number.
            mFontSizeView.setText(mFontSize > 0 ? String.valueOf(mFontSize) : "默认");
        }
    }

    /** 字体目录中已安装的字体名（文件名去掉扩展名） */
    private static List<String> installedFonts() {
        List<String> fonts = new ArrayList<String>();
        // listFiles gives null when the directory is missing or unreadable, which yields an empty
        // list.
        File[] files = new File(PATH.getFontDir()).listFiles();
        if (files == null) {
            return fonts;
        }
        // Sorted by path so buttons keep a stable order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase();
            // The extension test ignores case; the label keeps its case and drops only the last
            // extension, e.g. Kai.TTF becomes Kai.
            if (file.isFile() && (lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))) {
                fonts.add(name.substring(0, name.lastIndexOf('.')));
            }
        }
        return fonts;
    }

    /** 在本窗口之上打开“更多设置”，本窗口关闭时一起关闭 */
    private void showReadType() {
        // A ViewGroup parent is needed to host the child window, and an open one is not shown
        // twice; it takes the next id and this window's immersive flag.
        if (getParent() instanceof ViewGroup && !mWindowReadType.isShowing()) {
            mWindowReadType.isImmersive = isImmersive;
            mWindowReadType.show((ViewGroup) getParent(), getId() + 1);
        }
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // Closed without animation so it never outlives this window.
        mWindowReadType.closeWithoutAnimation();
    }
}
