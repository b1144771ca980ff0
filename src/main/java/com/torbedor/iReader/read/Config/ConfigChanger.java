/*
 * Each setter updates the live Config_Read and stores the value under its key. When a LayoutCore
 * is present, it then pushes the value to the core and mostly calls applyConfigChange so the value
 * takes effect. User-made colours, spacing and padding are instead written into UserStoreConfig,
 * StyleConfig or LayoutConfig, saved, and then switched to through the theme, style or layout
 * path. With a null LayoutCore, every setting is still stored but nothing is redrawn. Brightness,
 * read mode, orientation and read-aloud values are only stored; nothing here sends them to the
 * core.
 */
package com.torbedor.iReader.read.Config;

import android.content.res.Resources;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Core.RenderConfig;

/**
 * Changes one reading setting at a time: stores it in {@link Config_Read} and hands it to the
 * layout core, which lays the book out again where the change needs it.
 */
public class ConfigChanger {

    /** Told when the theme changes, with the new theme's name. */
    public interface ThemeChangeListener {
        void onThemeChanged(String themeName);
    }

    private final LayoutCore layoutCore;
    /**
     * Optional; while it is null, themeTo notifies nobody.
     */
    private ThemeChangeListener themeChangeListener;

    public ConfigChanger(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void setOnThemeChangeListener(ThemeChangeListener listener) {
        themeChangeListener = listener;
    }

    /**
     * Fetched again on every call, so each change lands in whatever Config_Read.current() returns
     * at that moment.
     */
    private Config_Read config() {
        return Config_Read.current();
    }

    /** The page colours and background of the current settings. */
    public RenderConfig getRenderConfig() {
        return config().buildRenderConfig();
    }

    // ---- colours and background

    /** Makes theme {@code name} the page's colours and background. */
    public void themeTo(String name) {
        // A null name is ignored, so the theme, the core and the listener are all left untouched.
        if (name == null) {
            return;
        }
        Config_Read config = config();
        config.changeThemeTo(name);
        // Colours reach the core before the listener hears of the change, so a listener already
        // sees the new look applied.
        applyColours(config.buildRenderConfig());
        if (themeChangeListener != null) {
            themeChangeListener.onThemeChanged(name);
        }
    }

    /** Switches to the night theme or back to the last day theme; {@code reload} redraws the page at once. */
    public void enableNightMode(boolean night, boolean reload) {
        Config_Read config = config();
        // The general night flag is set first, even when the remembered theme below is then
        // replaced.
        ConfigMgr.getInstance().getGeneralConfig().enableNight(night);
        String theme = night ? config.mUseThemeNight : config.mUseThemeDay;
        // The remembered theme is kept only if it is non-empty and its night prefix matches the
        // mode. For example, asking for night while mUseThemeNight does not start with THEME_NIGHT
        // falls back to THEME_NIGHT, and asking for day with a remembered night theme falls back
        // to THEME_DEFAULT.
        if (theme == null || theme.length() == 0 || theme.startsWith(Config_Read.THEME_NIGHT) != night) {
            theme = night ? Config_Read.THEME_NIGHT : Config_Read.THEME_DEFAULT;
        }
        themeTo(theme);
        // themeTo has already refreshed the page with onRefreshPage(false); reload adds a second
        // refresh with true.
        if (reload && layoutCore != null) {
            layoutCore.onRefreshPage(true);
        }
    }

    /** The user's background colour (the background image is no longer used). */
    public void bgColorTo(int color) {
        // Each user-look setter loads the stored user look, changes one field, saves it and
        // reapplies it, so the other stored fields keep their values.
        UserStoreConfig user = UserStoreConfig.load();
        user.bgColor = color;
        // Choosing a colour turns the image off, but bgImgTo never turns it back on; that takes
        // useBgImg(true).
        user.useBgImg = false;
        user.save();
        applyUserLook();
    }

    /** The user's background image file. */
    public void bgImgTo(String imagePath) {
        UserStoreConfig user = UserStoreConfig.load();
        user.bgImg = imagePath;
        user.save();
        applyUserLook();
    }

    /** Whether the user's background is the image rather than the colour. */
    public void useBgImg(boolean use) {
        UserStoreConfig user = UserStoreConfig.load();
        user.useBgImg = use;
        user.save();
        applyUserLook();
    }

    /** The user's font colour. */
    public void fontColorTo(int color) {
        UserStoreConfig user = UserStoreConfig.load();
        user.fontColor = color;
        user.save();
        applyUserLook();
    }

    /** The user's own look becomes the theme in use. */
    private void applyUserLook() {
        Config_Read config = config();
        // Whatever theme was active, any user-look edit switches to THEME_USER so that the saved
        // values are what gets drawn.
        config.changeThemeTo(Config_Read.THEME_USER);
        applyColours(config.buildRenderConfig());
    }

    private void applyColours(RenderConfig render) {
        // Without a core, the theme is still stored in Config_Read and only the drawing is
        // skipped.
        if (layoutCore == null) {
            return;
        }
        layoutCore.setConfigBg(render.getBgColor(), render.getBgImgPath(), render.isUseBgImgPath());
        layoutCore.setConfigFontColor(render.getFontColor());
        // Background and font colour are set first and applied together, and only then is the
        // current page redrawn.
        layoutCore.applyConfigChange();
        layoutCore.onRefreshPage(false);
    }

    // ---- text

    /** Font size in px. */
    public void sizeTo(int size) {
        Config_Read config = config();
        config.mFontSize = size;
        // The field and the stored key are updated together so they never disagree.
        config.putInt(Config_Read.KEY_FONT_SIZE, size);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(size);
            layoutCore.applyConfigChange();
        }
    }

    /** Font family {@code family}: type 0 the main (Chinese) font, any other the English font. */
    public void fontFamilyTo(String family, int type) {
        Config_Read config = config();
        // Only the family of the given type changes, but both families are pushed to the core each
        // time.
        if (type == 0) {
            config.mFontFamily = family;
            config.putString(Config_Read.KEY_FONT_FAMILY, family);
        } else {
            config.mFontEnFamily = family;
            config.putString(Config_Read.KEY_FONT_EN_FAMILY, family);
        }
        if (layoutCore != null) {
            layoutCore.setConfigFontFamily(config.mFontFamily);
            // When the English family holds the special string compared here, the main family is
            // passed in its place, so English text is drawn in the main font.
            layoutCore.setConfigFontEnFamily("跟随中文".equals(config.mFontEnFamily) ? config.mFontFamily : config.mFontEnFamily);
            layoutCore.applyConfigChange();
        }
    }

    /** Shows the text in traditional ({@code true}) or simplified Chinese. */
    public void changeLauguage(boolean traditional) {
        Config_Read config = config();
        config.mLanguage = traditional;
        config.putBoolean(Config_Read.KEY_TRADITIONAL, traditional);
        // The language shares the value from getEnableFlag with the full-screen tap option, so the
        // whole flag is sent again, not just this setting.
        applyEnableFlag(config);
    }

    /** Vertical (columns) or horizontal text. */
    public void changeHVLayout(boolean vertical) {
        config().changeHVLayout(vertical);
        if (layoutCore != null) {
            layoutCore.setConfigIsVerticalLayout(vertical);
            layoutCore.applyConfigChange();
        }
    }

    /** Style {@code name}: its line and paragraph spacing. */
    public void styleTo(String name) {
        if (name == null) {
            return;
        }
        Config_Read config = config();
        config.changeStyleTo(name);
        // Spacing is read back from mRead_Style, which changeStyleTo has just set, rather than
        // taken from the name.
        applySpacing(config.mRead_Style);
    }

    /** Line spacing of the user's style, which becomes the style in use. */
    public void lineSpaceTo(float space) {
        StyleConfig style = StyleConfig.load(StyleConfig.STYLE_USER);
        // Clamped into 0..maxLineSpace; for example, -0.5 is stored as 0, and anything above the
        // maximum is stored as the maximum.
        style.lineSpace = Math.max(0f, Math.min(space, StyleConfig.maxLineSpace));
        style.save();
        styleTo(StyleConfig.STYLE_USER);
    }

    /** Paragraph spacing of the user's style, which becomes the style in use. */
    public void sectSpaceTo(float space) {
        StyleConfig style = StyleConfig.load(StyleConfig.STYLE_USER);
        // Same clamping as line spacing, bounded by maxSectSpace.
        style.sectSpace = Math.max(0f, Math.min(space, StyleConfig.maxSectSpace));
        style.save();
        styleTo(StyleConfig.STYLE_USER);
    }

    private void applySpacing(Config_Read.Read_Style style) {
        if (layoutCore == null) {
            return;
        }
        // Inner line spacing is half the line spacing, so 0.6 gives 0.3. Paragraph spacing uses
        // the same value for both of its settings.
        layoutCore.setConfigLineSpaceInnerPer(style.mLineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(style.mLineSpace);
        layoutCore.setConfigSectSpaceInnerPer(style.mSectSpace);
        layoutCore.setConfigSectSpacePer(style.mSectSpace);
        layoutCore.applyConfigChange();
    }

    // ---- page layout

    /**
     * Layout {@code name} for screen {@code direction}. Unless {@code fullScreen}, the status bar
     * covers the page's top, so that is added to the top padding. An invalid book (not opened) shows
     * no page: the setting is stored but not handed to the core.
     */
    public void layoutTo(String name, int direction, boolean fullScreen, boolean bookInvalid) {
        if (name == null) {
            return;
        }
        Config_Read config = config();
        config.changeLayoutTo(name);
        // The choice is stored and its layout loaded for the given orientation before the
        // invalid-book check returns.
        LayoutConfig layout = LayoutConfig.load(name, direction);
        if (bookInvalid || layoutCore == null) {
            return;
        }
        // px[1] is used as the top padding, and the four values go to setConfigPadding in the
        // order toPx returns them.
        int[] px = layout.toPx();
        // For example, a top padding of 40 px with a 72 px status bar becomes 112 px when not in
        // full screen.
        int top = fullScreen ? px[1] : px[1] + statusBarHeight();
        layoutCore.setConfigPadding(px[0], top, px[2], px[3]);
        layoutCore.applyConfigChange();
    }

    /** Top and bottom padding of the user's layout, in px; it becomes the layout in use. */
    public void paddingTBTo(int padding, boolean bookInvalid) {
        LayoutConfig layout = LayoutConfig.load(LayoutConfig.LAYOUT_USER, 0);
        // Pixels are divided by the screen's vertical dpi, so the layout holds the padding per
        // inch of screen. For example, 160 px at 320 dpi is stored as 0.5, then capped at
        // maxPaddingTB.
        layout.paddingTB = Math.min(padding / Resources.getSystem().getDisplayMetrics().ydpi, LayoutConfig.maxPaddingTB);
        layout.save();
        // Padding edits always reapply with orientation 0 and as full screen, so no status bar
        // height is added.
        layoutTo(LayoutConfig.LAYOUT_USER, 0, true, bookInvalid);
    }

    /** Left and right padding of the user's layout, in px; it becomes the layout in use. */
    public void paddingLRTo(int padding, boolean bookInvalid) {
        LayoutConfig layout = LayoutConfig.load(LayoutConfig.LAYOUT_USER, 0);
        // Horizontal padding is divided by xdpi, the horizontal density, and capped at
        // maxPaddingLR.
        layout.paddingLR = Math.min(padding / Resources.getSystem().getDisplayMetrics().xdpi, LayoutConfig.maxPaddingLR);
        layout.save();
        layoutTo(LayoutConfig.LAYOUT_USER, 0, true, bookInvalid);
    }

    private static int statusBarHeight() {
        Resources res = Resources.getSystem();
        // getIdentifier returns 0 when the system has no such dimension, and the height is then
        // taken as 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // ---- page turning and scrolling

    /** Page-turn effect (0 full, 1 page curl, 2 none, 3 scroll). */
    public void turnBookEffectTo(int mode) {
        // Only the effect mode is set on the core, with no applyConfigChange afterwards.
        config().changeTurnBookEffectTo(mode);
        if (layoutCore != null) {
            layoutCore.setConfigEffectMode(mode);
        }
    }

    /** Paged or scrolling reading. */
    public void readModeTo(Config_Read.ReadMode mode) {
        Config_Read config = config();
        config.mReadMode = mode;
        // Stored by ordinal, so reordering ReadMode's constants would change what stored values
        // mean.
        config.putInt(Config_Read.KEY_READ_MODE, mode.ordinal());
    }

    /** A tap anywhere turns to the next page. */
    public void enableFullScreenNextPage(boolean enable) {
        Config_Read config = config();
        config.mEnableFullScreenNextPage = enable;
        config.putBoolean(Config_Read.KEY_FULL_SCREEN_NEXT_PAGE, enable);
        applyEnableFlag(config);
    }

    private void applyEnableFlag(Config_Read config) {
        if (layoutCore != null) {
            layoutCore.setConfigEnableFlag(config.getEnableFlag());
            layoutCore.applyConfigChange();
        }
    }

    /** Auto-scroll effect. */
    public void autoScrollEffectTo(int mode) {
        Config_Read config = config();
        config.mAutoScrollMode = mode;
        config.putInt(Config_Read.KEY_AUTO_SCROLL_MODE, mode);
        if (layoutCore != null) {
            layoutCore.setConfigScrollMode(mode);
            // A new scroll mode reloads the scroll effect instead of laying the book out again.
            layoutCore.reloadScrollEffect();
        }
    }

    /** Auto-scroll speed. */
    public void autoScrollSpeedTo(int speed) {
        Config_Read config = config();
        config.mAutoScrollSpeed = speed;
        config.putInt(Config_Read.KEY_AUTO_SCROLL_SPEED, speed);
        if (layoutCore != null) {
            // Speed reaches the core without a reload or applyConfigChange.
            layoutCore.setConfigScrollSpeed(speed);
        }
    }

    /** Reading screen orientation. */
    public void screenDirectionTo(int direction) {
        config().changeScreenDirctionTo(direction);
    }

    // ---- brightness (the activity applies it to the window)

    /** Day brightness, 0..1. */
    public void brightnessTo(float brightness) {
        Config_Read config = config();
        // Clamped before storing, so the field and the stored key hold the same value; for
        // example, 1.4 becomes 1.
        config.mBrightness = clamp01(brightness);
        config.putFloat(Config_Read.KEY_BRIGHTNESS, config.mBrightness);
    }

    /** Night brightness, 0..1. */
    public void neightBrightnessTo(float brightness) {
        Config_Read config = config();
        // Night brightness is clamped the same way but kept apart from the day value.
        config.mBrightnessForNight = clamp01(brightness);
        config.putFloat(Config_Read.KEY_NIGHT_BRIGHTNESS, config.mBrightnessForNight);
    }

    /** The system's brightness is used by day. */
    public void enableAutoBrightness(boolean enable) {
        Config_Read config = config();
        config.mEnableAutoBrightness = enable;
        config.putBoolean(Config_Read.KEY_AUTO_BRIGHTNESS, enable);
    }

    /** The system's brightness is used at night. */
    public void enableNeightAutoBrightness(boolean enable) {
        Config_Read config = config();
        config.mEnableAutoBrightnessForNight = enable;
        config.putBoolean(Config_Read.KEY_AUTO_BRIGHTNESS_NIGHT, enable);
    }

    private static float clamp01(float v) {
        // Values below 0 become 0 and values above 1 become 1; NaN passes through both calls
        // unchanged.
        return Math.max(0f, Math.min(1f, v));
    }

    // ---- read aloud

    /** 0 the local engine, 1 online. */
    public void ttsModeTo(int mode) {
        Config_Read config = config();
        config.mTTSMode = mode;
        config.putInt(Config_Read.KEY_TTS_MODE, mode);
    }

    /**
     * Speed is stored as given, with no range check.
     */
    public void ttsSpeedTo(int speed) {
        Config_Read config = config();
        config.mTTSSpeed = speed;
        config.putInt(Config_Read.KEY_TTS_SPEED, speed);
    }

    public void ttsVoiceLocalTo(String voice) {
        Config_Read config = config();
        config.mTTSVoiceL = voice;
        config.putString(Config_Read.KEY_TTS_VOICE_L, voice);
    }

    public void ttsVoiceOnlineTo(String voice) {
        Config_Read config = config();
        config.mTTSVoiceO = voice;
        config.putString(Config_Read.KEY_TTS_VOICE_O, voice);
    }
}
