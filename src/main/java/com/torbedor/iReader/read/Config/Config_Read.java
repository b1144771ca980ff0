/*
 * Loads every reading preference from SPHelper into public fields on construction and on each load
 * call. It turns them into what the page renderer and the layout core take: a RenderConfig, the
 * padding in px and a bit set of switches. Setters keep each field and its stored key in step.
 * Floats go through the int store as their raw bit pattern. Theme, style and layout are kept as
 * names, which loadTheme, StyleConfig and LayoutConfig resolve to colours, spacings and padding.
 * The screen direction and page effect come from the ReadConfig superclass, whose field
 * initializers run before load.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Core.RenderConfig;

import java.util.LinkedHashMap;

/**
 * The reader's settings: theme (colours), style (spacing), layout (padding), font, bars,
 * auto-scroll, brightness and read aloud, kept in {@link SPHelper}. It adds to the settings
 * {@link ConfigMgr.ReadConfig} already holds (screen direction, page effect, vertical layout), so
 * those stay in one place. {@link ConfigChanger} changes it; the reader reads it.
 */
public class Config_Read extends ConfigMgr.ReadConfig {

    /** Paged or scrolling reading. */
    public enum ReadMode {
        Read, Scroll
    }

    /** Bits of {@link #getEnableFlag()}. */
    public static final int FLAG_SHOW_TOP_INFOBAR = 1;
    public static final int FLAG_SHOW_BOTTOM_INFOBAR = 1 << 1;
    public static final int FLAG_SHOW_SYS_BAR = 1 << 2;
    public static final int FLAG_FULL_SCREEN_NEXT_PAGE = 1 << 3;
    public static final int FLAG_TRADITIONAL = 1 << 4;

    /**
     * Theme names are stored as they are and resolved by loadTheme; any name starting with
     * THEME_NIGHT counts as night.
     */
    public static final String THEME_DEFAULT = "theme_bg_default";
    public static final String THEME_NIGHT = "theme_bg_yejian";
    public static final String THEME_GREEN = "theme_bg_green";
    public static final String THEME_WHITE = "theme_bg_white";
    public static final String THEME_USER = "theme_user";

    /**
     * Store keys, each read in load and written by a setter; renaming one loses the value the user
     * already stored.
     */
    static final String KEY_USE_THEME = "config_use_theme";
    static final String KEY_USE_THEME_DAY = "config_use_theme_day";
    static final String KEY_USE_THEME_NIGHT = "config_use_theme_night";
    static final String KEY_USE_STYLE = "config_use_style";
    static final String KEY_USE_LAYOUT = "config_use_layout";
    static final String KEY_FONT_SIZE = "config_font_size";
    static final String KEY_FONT_FAMILY = "config_font_family";
    static final String KEY_FONT_EN_FAMILY = "config_font_en_family";
    static final String KEY_TRADITIONAL = "config_traditional";
    static final String KEY_SHOW_TOP_INFOBAR = "config_show_top_infobar";
    static final String KEY_SHOW_BOTTOM_INFOBAR = "config_show_bottom_infobar";
    static final String KEY_SHOW_SYS_BAR = "config_show_sys_bar";
    static final String KEY_FULL_SCREEN_NEXT_PAGE = "config_full_screen_next_page";
    static final String KEY_AUTO_SCROLL_MODE = "config_auto_scroll_mode";
    static final String KEY_AUTO_SCROLL_SPEED = "config_auto_scroll_speed";
    static final String KEY_READ_MODE = "config_read_mode";
    static final String KEY_BRIGHTNESS = "config_brightness";
    static final String KEY_NIGHT_BRIGHTNESS = "config_night_brightness";
    static final String KEY_AUTO_BRIGHTNESS = "config_auto_brightness";
    static final String KEY_AUTO_BRIGHTNESS_NIGHT = "config_auto_brightness_night";
    static final String KEY_TTS_MODE = "config_tts_mode";
    static final String KEY_TTS_SPEED = "config_tts_speed";
    static final String KEY_TTS_VOICE_L = "config_tts_voice_local";
    static final String KEY_TTS_VOICE_O = "config_tts_voice_online";
    static final String KEY_TTS_VOICE_NAME_L = "config_tts_voice_name_local";
    static final String KEY_TTS_VOICE_NAME_O = "config_tts_voice_name_online";
    static final String KEY_REST_MIND_TIME = "config_rest_mind_time";
    static final String KEY_READ_PROGRESS_MODE = "config_read_progress_mode";
    static final String KEY_EPUB_CHANGE_FONT = "config_epub_change_font";
    static final String KEY_IDEA_ONLY_FOR_SELF = "config_idea_only_for_self";
    static final String KEY_SHOW_IMMERSIVE = "config_show_immersive";
    static final String KEY_POSITION_BY_PAGE = "config_position_by_page";
    static final String KEY_CARTOON_DANMU = "config_cartoon_danmu";

    /**
     * Built by current() only when the manager's config is not a Config_Read, under that method's
     * lock.
     */
    private static Config_Read shared;

    /** The colours of a theme. */
    public static class Read_Theme {
        public String mName;
        /** The same name, as the ad views take it. */
        public String themeName;
        public int mBgColor;
        public int mFontColor;
        public String mBgImg;
        public boolean mUseBgImg;
    }

    /** The spacing of a style, as fractions of the font size. */
    public static class Read_Style {
        public String mName;
        public float mLineSpace;
        public float mSectSpace;
    }

    /** Names of the theme, style and layout in use. */
    public String mUseTheme;
    public String mUseStyle;
    public String mUseLayout;
    /** The last day theme and the night theme, so night mode can switch between them. */
    public String mUseThemeDay;
    public String mUseThemeNight;

    /**
     * The resolved colours and spacing for the names above; changeThemeTo and changeStyleTo
     * refresh them together with the name, so the two always match.
     */
    public Read_Theme mRead_Theme;
    public Read_Style mRead_Style;

    /** Font size in px; 0 until the user sets one (the core's default size is used). */
    public int mFontSize;
    public String mFontFamily;
    /** The English font; "跟随中文" (follow the Chinese font) uses {@link #mFontFamily}. */
    public String mFontEnFamily;
    /** Show traditional Chinese. */
    public boolean mLanguage;

    public boolean mEnableShowTopInfobar;
    public boolean mEnableShowBottomInfobar;
    public boolean mEnableShowSysBar;
    /** A tap anywhere turns to the next page. */
    public boolean mEnableFullScreenNextPage;
    /** Width between two pages side by side, dp. */
    public int mMiddleRidgeWidth = 20;

    public int mAutoScrollMode;
    public int mAutoScrollSpeed;
    public ReadMode mReadMode;

    /** Brightness 0..1 by day and at night, and whether the system's is used instead. */
    public float mBrightness;
    public float mBrightnessForNight;
    public boolean mEnableAutoBrightness;
    public boolean mEnableAutoBrightnessForNight;

    /** Read aloud: 0 local engine, 1 online; speed; the local and online voice names. */
    public int mTTSMode;
    public int mTTSSpeed;
    public String mTTSVoiceL;
    public String mTTSVoiceO;
    /** The shown names of the local and online voices. */
    public String mTTSVoiceNameL;
    public String mTTSVoiceNameO;

    /** After how many minutes of reading a rest is suggested; 0 never. */
    public long mRestMindTime;
    /** 0: progress over the whole serial book; other values: within the part. */
    public int mCustomReadProgressMode;
    /** EPUB text uses the chosen font instead of the book's own. */
    public boolean mEnableEpubChangeFont;
    /** New ideas are private by default. */
    public boolean mEnableSendIdeaOnlyForself;
    /** The reading page hides the system bars (immersive). */
    public boolean mEnableShowImmersive;
    /** The progress bar counts pages rather than percent. */
    public boolean mEnableShowPositionByPage;

    public Config_Read() {
        // ReadConfig's field initializers have already run at this point, so mBookEffectMode is
        // set when load chooses the read mode.
        load();
    }

    /**
     * The read config in use: the one {@link ConfigMgr} holds when it holds one of this kind, else
     * one shared instance (both read and write the same stored values).
     */
    public static synchronized Config_Read current() {
        // The manager's object is returned when it fits, so changes made through either reference
        // are seen by both.
        ConfigMgr.ReadConfig config = ConfigMgr.getInstance().getReadConfig();
        if (config instanceof Config_Read) {
            return (Config_Read) config;
        }
        // Built lazily under the method lock, so at most one shared instance exists.
        if (shared == null) {
            shared = new Config_Read();
        }
        return shared;
    }

    /** Reads every value again from the store. */
    public void load() {
        SPHelper sp = SPHelper.getInstance();
        mUseTheme = sp.getString(KEY_USE_THEME, THEME_DEFAULT);
        mUseThemeDay = sp.getString(KEY_USE_THEME_DAY, THEME_DEFAULT);
        mUseThemeNight = sp.getString(KEY_USE_THEME_NIGHT, THEME_NIGHT);
        mUseStyle = sp.getString(KEY_USE_STYLE, StyleConfig.STYLE_NORMAL);
        mUseLayout = sp.getString(KEY_USE_LAYOUT, LayoutConfig.LAYOUT_NORMAL);
        // Depends on mUseTheme and mUseStyle having been read just above.
        mRead_Theme = loadTheme(mUseTheme);
        mRead_Style = loadStyle(mUseStyle);
        mFontSize = sp.getInt(KEY_FONT_SIZE, 0);
        mFontFamily = sp.getString(KEY_FONT_FAMILY, "");
        mFontEnFamily = sp.getString(KEY_FONT_EN_FAMILY, "跟随中文");
        mLanguage = sp.getBoolean(KEY_TRADITIONAL, false);
        mEnableShowTopInfobar = sp.getBoolean(KEY_SHOW_TOP_INFOBAR, true);
        mEnableShowBottomInfobar = sp.getBoolean(KEY_SHOW_BOTTOM_INFOBAR, true);
        mEnableShowSysBar = sp.getBoolean(KEY_SHOW_SYS_BAR, false);
        mEnableFullScreenNextPage = sp.getBoolean(KEY_FULL_SCREEN_NEXT_PAGE, false);
        mAutoScrollMode = sp.getInt(KEY_AUTO_SCROLL_MODE, 0);
        mAutoScrollSpeed = sp.getInt(KEY_AUTO_SCROLL_SPEED, 50);
        // A page effect of 3 forces scrolling whatever is stored; otherwise the stored index is
        // clamped into the enum's range, so a stored 5 gives Scroll and -2 gives Read rather than
        // throwing.
        mReadMode = mBookEffectMode == 3 ? ReadMode.Scroll : ReadMode.values()[Math.max(0,
                Math.min(ReadMode.values().length - 1, sp.getInt(KEY_READ_MODE, 0)))];
        // Stored as the float's int bit pattern, so the default 0.5f round-trips exactly; any
        // writer of this key must use Float.floatToIntBits, as putFloat does.
        mBrightness = Float.intBitsToFloat(sp.getInt(KEY_BRIGHTNESS, Float.floatToIntBits(0.5f)));
        mBrightnessForNight = Float.intBitsToFloat(sp.getInt(KEY_NIGHT_BRIGHTNESS, Float.floatToIntBits(0.2f)));
        mEnableAutoBrightness = sp.getBoolean(KEY_AUTO_BRIGHTNESS, true);
        mEnableAutoBrightnessForNight = sp.getBoolean(KEY_AUTO_BRIGHTNESS_NIGHT, false);
        mTTSMode = sp.getInt(KEY_TTS_MODE, 0);
        mTTSSpeed = sp.getInt(KEY_TTS_SPEED, 50);
        mTTSVoiceL = sp.getString(KEY_TTS_VOICE_L, "");
        mTTSVoiceO = sp.getString(KEY_TTS_VOICE_O, "");
        mTTSVoiceNameL = sp.getString(KEY_TTS_VOICE_NAME_L, "");
        mTTSVoiceNameO = sp.getString(KEY_TTS_VOICE_NAME_O, "");
        // Read as a long; changeRestMindTimeTo writes it with setLong to match.
        mRestMindTime = sp.getLong(KEY_REST_MIND_TIME, 0L);
        mCustomReadProgressMode = sp.getInt(KEY_READ_PROGRESS_MODE, 0);
        mEnableEpubChangeFont = sp.getBoolean(KEY_EPUB_CHANGE_FONT, false);
        mEnableSendIdeaOnlyForself = sp.getBoolean(KEY_IDEA_ONLY_FOR_SELF, false);
        mEnableShowImmersive = sp.getBoolean(KEY_SHOW_IMMERSIVE, true);
        mEnableShowPositionByPage = sp.getBoolean(KEY_POSITION_BY_PAGE, false);
    }

    /** The themes offered, by name, in the order shown. */
    public static LinkedHashMap<String, ConfigSummary> themeSummaries() {
        // A LinkedHashMap keeps insertion order, which is the order shown; a new map is built on
        // each call.
        LinkedHashMap<String, ConfigSummary> map = new LinkedHashMap<String, ConfigSummary>();
        put(map, THEME_DEFAULT, "默认");
        put(map, THEME_WHITE, "白色");
        put(map, THEME_GREEN, "护眼");
        put(map, THEME_NIGHT, "夜间");
        put(map, THEME_USER, "自定义");
        return map;
    }

    /**
     * Keys each summary by its own name; a repeated name replaces the earlier entry but keeps its
     * first position.
     */
    static void put(LinkedHashMap<String, ConfigSummary> map, String name, String summary) {
        map.put(name, new ConfigSummary(name, summary));
    }

    /** The colours of theme {@code name}; "theme_user" is the user's own look, unknown names the default. */
    public static Read_Theme loadTheme(String name) {
        Read_Theme theme = new Read_Theme();
        // A null name falls back to the default theme, so the startsWith test below cannot be
        // called on null.
        theme.mName = name == null ? THEME_DEFAULT : name;
        theme.themeName = theme.mName;
        // Checked before the night test; the user theme takes its colours and optional background
        // image from the user's stored look.
        if (THEME_USER.equals(theme.mName)) {
            UserStoreConfig user = UserStoreConfig.load();
            theme.mBgColor = user.bgColor;
            theme.mFontColor = user.fontColor;
            theme.mBgImg = user.bgImg;
            theme.mUseBgImg = user.useBgImg;
        } else if (theme.mName.startsWith(THEME_NIGHT)) {
            theme.mBgColor = 0xFF1C1C1C;
            theme.mFontColor = 0xFF6E6E6E;
        } else if (THEME_GREEN.equals(theme.mName)) {
            theme.mBgColor = 0xFFCCE8CF;
            theme.mFontColor = 0xFF263A28;
        } else if (THEME_WHITE.equals(theme.mName)) {
            theme.mBgColor = 0xFFFFFFFF;
            theme.mFontColor = 0xFF222222;
        } else {
            theme.mBgColor = 0xFFF6F1E7;
            theme.mFontColor = 0xFF333333;
        }
        return theme;
    }

    static Read_Style loadStyle(String name) {
        // Only name and spacings are copied; the name comes from StyleConfig, so null becomes
        // STYLE_NORMAL.
        StyleConfig config = StyleConfig.load(name);
        Read_Style style = new Read_Style();
        style.mName = config.name;
        style.mLineSpace = config.lineSpace;
        style.mSectSpace = config.sectSpace;
        return style;
    }

    /** Default size of the page text, and the info bar's text size and height, in dp. */
    static final int DEF_FONT_SIZE_DP = 18;
    static final int INFOBAR_FONT_SIZE_DP = 11;
    static final int INFOBAR_HEIGHT_DP = 24;

    /** The page's look: colours and background from the theme in use, font, padding of the layout, info bar. */
    public RenderConfig buildRenderConfig() {
        // If no theme has been resolved yet, it is resolved from the name.
        Read_Theme theme = mRead_Theme == null ? loadTheme(mUseTheme) : mRead_Theme;
        // Uses the system display's density, not a window's; e.g. a density of 2.0 gives a 36 px
        // default font and a 48 px info bar.
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        // The background image is used only when the theme asks for it and the path is non-null
        // and non-empty; mFontSize is passed as it is, 0 meaning the default size.
        return new RenderConfig(theme.mBgColor, theme.mFontColor, theme.mBgImg,
                theme.mUseBgImg && theme.mBgImg != null && theme.mBgImg.length() > 0)
                .setFont(mFontFamily, DEF_FONT_SIZE_DP * density, mFontSize)
                .setInfoBar(INFOBAR_FONT_SIZE_DP * density, Math.round(INFOBAR_HEIGHT_DP * density))
                .setSpace(new int[4], getPaddingPx());
    }

    /** The page padding of the layout in use, in px: left, top, right, bottom. */
    public int[] getPaddingPx() {
        // Always asks for direction 0, so with the user layout the portrait paddings are used
        // whatever mScreenDirection holds.
        return LayoutConfig.load(mUseLayout, 0).toPx();
    }

    /** The switches the layout core takes, as FLAG_ bits. */
    public int getEnableFlag() {
        // Example: both info bars on and everything else off gives 1 | 2 = 3.
        int flag = 0;
        if (mEnableShowTopInfobar) {
            flag |= FLAG_SHOW_TOP_INFOBAR;
        }
        if (mEnableShowBottomInfobar) {
            flag |= FLAG_SHOW_BOTTOM_INFOBAR;
        }
        if (mEnableShowSysBar) {
            flag |= FLAG_SHOW_SYS_BAR;
        }
        if (mEnableFullScreenNextPage) {
            flag |= FLAG_FULL_SCREEN_NEXT_PAGE;
        }
        if (mLanguage) {
            flag |= FLAG_TRADITIONAL;
        }
        return flag;
    }

    /** True while a night theme is in use. */
    public boolean isNightMode() {
        // Null-safe, and uses the same startsWith rule as loadTheme.
        return mUseTheme != null && mUseTheme.startsWith(THEME_NIGHT);
    }

    /** The system bars are hidden while reading: immersive is on and the system bar is not shown. */
    public boolean isImmersive() {
        return mEnableShowImmersive && !mEnableShowSysBar;
    }

    /** Whether the comic reader shows the readers' comments (danmu) over the pictures. */
    public boolean isCartoonDanmuOpened() {
        // Read from the store on every call; no field caches it.
        return SPHelper.getInstance().getBoolean(KEY_CARTOON_DANMU, false);
    }

    /** The shown name of the local voice in use. */
    public void changeTTSVoiceNameLocalTo(String name) {
        mTTSVoiceNameL = name;
        // putString stores null as an empty string.
        putString(KEY_TTS_VOICE_NAME_L, name);
    }

    /** The shown name of the online voice in use. */
    public void changeTTSVoiceNameOnlineTo(String name) {
        mTTSVoiceNameO = name;
        putString(KEY_TTS_VOICE_NAME_O, name);
    }

    /** Stores the rest reminder's interval in minutes; 0 turns it off. */
    public void changeRestMindTimeTo(long minutes) {
        mRestMindTime = minutes;
        SPHelper.getInstance().setLong(KEY_REST_MIND_TIME, minutes);
    }

    /** Records {@code themeName} as the night theme to return to. */
    public void changeReadNight(String themeName) {
        mUseThemeNight = themeName;
        SPHelper.getInstance().setString(KEY_USE_THEME_NIGHT, themeName);
    }

    void changeThemeTo(String name) {
        // Order matters: isNightMode reads the mUseTheme set here, so switching to a night theme
        // leaves the recorded day theme alone, while switching to THEME_GREEN records it as the
        // day theme.
        mUseTheme = name;
        mRead_Theme = loadTheme(name);
        SPHelper sp = SPHelper.getInstance();
        sp.setString(KEY_USE_THEME, name);
        if (!isNightMode()) {
            mUseThemeDay = name;
            sp.setString(KEY_USE_THEME_DAY, name);
        }
    }

    void changeStyleTo(String name) {
        mUseStyle = name;
        mRead_Style = loadStyle(name);
        SPHelper.getInstance().setString(KEY_USE_STYLE, name);
    }

    void changeLayoutTo(String name) {
        // No resolved copy needs refreshing, because getPaddingPx loads the layout by name each
        // time.
        mUseLayout = name;
        SPHelper.getInstance().setString(KEY_USE_LAYOUT, name);
    }

    void putInt(String key, int value) {
        SPHelper.getInstance().setInt(key, value);
    }

    void putFloat(String key, float value) {
        // Pairs with Float.intBitsToFloat in load; a key written here must be read back that way.
        SPHelper.getInstance().setInt(key, Float.floatToIntBits(value));
    }

    void putBoolean(String key, boolean value) {
        SPHelper.getInstance().setBoolean(key, value);
    }

    void putString(String key, String value) {
        // Null becomes an empty string, so later reads of the key never return a stored null.
        SPHelper.getInstance().setString(key, value == null ? "" : value);
    }
}
