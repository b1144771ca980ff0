/*
 * Gives the app one lazily built settings manager that reads stored preferences once and hands out
 * shared, mutable settings objects. GeneralConfig holds app-wide switches, and ReadConfig,
 * extended by Config_Read, holds the reading switches. Each setter updates the in-memory field
 * first and then writes the same key to SPHelper, so the object and the store stay in step.
 * Callers reach everything through getInstance, and every screen gets the same objects, so a
 * change made by one is seen by all. The theme, style and layout lists are rebuilt on each call.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Holds the user's app-wide and reading settings, read once from {@link SPHelper}.
 */
public class ConfigMgr {

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * manager, not a partly constructed one.
     */
    private static volatile ConfigMgr instance;

    /**
     * Built once in the constructor and never replaced, so references that callers keep stay
     * current.
     */
    private final GeneralConfig generalConfig;
    private final Config_Read readConfig;

    /** True while a book restored from a backup database is being opened (the reader then offers no add-to-shelf). */
    public boolean mBakDBBookOpening;

    /**
     * Runs while instance is still null, so nothing reached from here may call getInstance, or
     * construction would recurse. The Config_Read constructor already runs its own load and the
     * ReadConfig field initializers; only protect-eyes and the shelf sort mode are read here.
     */
    private ConfigMgr() {
        SPHelper sp = SPHelper.getInstance();
        generalConfig = new GeneralConfig();
        generalConfig.mEnableNight = sp.getBoolean(GeneralConfig.KEY_ENABLE_NIGHT, false);
        generalConfig.mEnableCommunityTip = sp.getBoolean(GeneralConfig.KEY_ENABLE_COMMUNITY_TIP, true);
        readConfig = new Config_Read();
        readConfig.mProtectEyes = sp.getBoolean(ReadConfig.KEY_PROTECT_EYES, false);
        // With nothing stored, the shelf sorts by last read time.
        readConfig.mBookShelfSortMode = sp.getInt(ReadConfig.KEY_BOOKSHELF_SORT_MODE, ReadConfig.SORT_BY_TIME);
        generalConfig.mDisableAnimation = sp.getBoolean(GeneralConfig.KEY_DISABLE_ANIMATION, false);
        generalConfig.mEnableAppLock = sp.getBoolean(GeneralConfig.KEY_ENABLE_APP_LOCK, false);
        generalConfig.mReaderSkin = sp.getString(GeneralConfig.KEY_READER_SKIN, com.torbedor.iReader.theme.ITheme.DEFAULT_SKIN_NAME);
    }

    /**
     * Double-checked locking: the unlocked test keeps later calls cheap, and the second test
     * inside the lock stops two threads that both saw null from building two managers.
     */
    public static ConfigMgr getInstance() {
        if (instance == null) {
            synchronized (ConfigMgr.class) {
                if (instance == null) {
                    instance = new ConfigMgr();
                }
            }
        }
        return instance;
    }

    public GeneralConfig getGeneralConfig() {
        return generalConfig;
    }

    /** The reading settings; the reader's {@link Config_Read}, which holds the shelf's ones too. */
    public Config_Read getReadConfig() {
        return readConfig;
    }

    /** Reads the reading settings again from the store. */
    public void load() {
        readConfig.load();
    }

    /** The page themes offered, by name. */
    public java.util.LinkedHashMap<String, ConfigSummary> getThemes() {
        // Each call returns a newly built map, so a caller may change it without affecting others.
        return Config_Read.themeSummaries();
    }

    /** The line and paragraph spacings offered, by name. */
    public java.util.LinkedHashMap<String, ConfigSummary> getStyles() {
        return StyleConfig.summaries();
    }

    /** The page paddings offered, by name. */
    public java.util.LinkedHashMap<String, ConfigSummary> getLayouts() {
        return LayoutConfig.summaries();
    }

    /** The user's own page look (colour or image background, font colour). */
    public UserStoreConfig getConfig_UserStore() {
        return UserStoreConfig.load();
    }

    /** App-wide settings. */
    public static class GeneralConfig {
        static final String KEY_ENABLE_NIGHT = "config_enable_night";
        static final String KEY_ENABLE_COMMUNITY_TIP = "config_enable_community_tip";

        /** Night mode is on. */
        public boolean mEnableNight;
        /** The community-message tip above the mine tab may be shown. */
        public boolean mEnableCommunityTip;

        static final String KEY_DISABLE_ANIMATION = "config_disable_animation";

        /** The book open/close animations are switched off. */
        public boolean mDisableAnimation;

        static final String KEY_ENABLE_APP_LOCK = "config_enable_app_lock";

        /** The app is locked with a password (AppLockSetPasswordActivity). */
        public boolean mEnableAppLock;

        /** Switches the app lock on or off and stores it. */
        public void enableAppLock(boolean enable) {
            // Field first, then store: other code reads the field, and the store is what survives
            // a restart.
            mEnableAppLock = enable;
            SPHelper.getInstance().setBoolean(KEY_ENABLE_APP_LOCK, enable);
        }

        static final String KEY_READER_SKIN = "config_reader_skin";

        /** Name of the skin in use (ITheme.DEFAULT_SKIN_NAME for the built-in one). */
        public String mReaderSkin;

        /** Makes {@code skinName} the skin in use and stores it. */
        public void changeReaderSkinTo(String skinName) {
            mReaderSkin = skinName;
            SPHelper.getInstance().setString(KEY_READER_SKIN, skinName);
        }

        /** Switches night mode on or off and stores it. */
        public void enableNight(boolean enable) {
            mEnableNight = enable;
            SPHelper.getInstance().setBoolean(KEY_ENABLE_NIGHT, enable);
        }

        /** Records {@code themeName} as the day theme night mode switches back to. */
        public void changeReadStyleRec(String themeName) {
            // Writes into the manager's shared read config and only its day-theme record; the
            // theme in use, mUseTheme, is left as it is.
            Config_Read read = ConfigMgr.getInstance().getReadConfig();
            read.mUseThemeDay = themeName;
            SPHelper.getInstance().setString(Config_Read.KEY_USE_THEME_DAY, themeName);
        }

        /** The reader's name for {@link #enableNight(boolean)}. */
        public void changeNight(boolean night) {
            enableNight(night);
        }
    }

    /** Reading settings. */
    public static class ReadConfig {
        static final String KEY_PROTECT_EYES = "config_protect_eyes";

        /** The eye-protection screen filter is on. */
        public boolean mProtectEyes;

        static final String KEY_BOOKSHELF_SORT_MODE = "config_bookshelf_sort_mode";
        /** Shelf sort modes: by name (pinyin), folders first, last read time, local books first. */
        public static final int SORT_BY_NAME = 1;
        public static final int SORT_BY_FOLDER = 2;
        public static final int SORT_BY_TIME = 3;
        public static final int SORT_BY_LOCAL = 4;

        /** How the shelf is sorted, one of the SORT_BY_ values. */
        public int mBookShelfSortMode;

        /** Stores the shelf sort mode. */
        public void setBookShelfSortMode(int mode) {
            // The mode is stored as given, with no check that it is one of the SORT_BY_ values.
            mBookShelfSortMode = mode;
            SPHelper.getInstance().setInt(KEY_BOOKSHELF_SORT_MODE, mode);
        }

        /**
         * The fields for these four keys take their stored values in their initializers, so they
         * are set when the object is built, before any subclass constructor runs; Config_Read.load
         * relies on this for mBookEffectMode and never reads them again.
         */
        static final String KEY_SCREEN_DIRECTION = "config_screen_direction";
        static final String KEY_BOOK_EFFECT_MODE = "config_book_effect_mode";
        static final String KEY_ENABLE_TWO_PAGE = "config_enable_two_page";
        static final String KEY_V_LAYOUT = "config_v_layout";

        /** Reading screen orientation: 0 portrait, other values landscape kinds. */
        public int mScreenDirection = SPHelper.getInstance().getInt(KEY_SCREEN_DIRECTION, 0);
        /** Page-turn effect (the values of R.string.pageturn_effect_*_value). */
        public int mBookEffectMode = SPHelper.getInstance().getInt(KEY_BOOK_EFFECT_MODE, 1);
        /** Two pages side by side in landscape. */
        public boolean mEnableTwoPage = SPHelper.getInstance().getBoolean(KEY_ENABLE_TWO_PAGE, false);
        /** Vertical (top-to-bottom columns) text layout. */
        public boolean mIsVLayout = SPHelper.getInstance().getBoolean(KEY_V_LAYOUT, false);

        /**
         * Like the other setters here, keeps the field and its stored key equal, so a later
         * manager reads the new value.
         */
        public void changeScreenDirctionTo(int direction) {
            mScreenDirection = direction;
            SPHelper.getInstance().setInt(KEY_SCREEN_DIRECTION, direction);
        }

        public void changeTurnBookEffectTo(int mode) {
            mBookEffectMode = mode;
            SPHelper.getInstance().setInt(KEY_BOOK_EFFECT_MODE, mode);
        }

        public void enableTwoPage(boolean enable) {
            mEnableTwoPage = enable;
            SPHelper.getInstance().setBoolean(KEY_ENABLE_TWO_PAGE, enable);
        }

        public void changeHVLayout(boolean vertical) {
            mIsVLayout = vertical;
            SPHelper.getInstance().setBoolean(KEY_V_LAYOUT, vertical);
        }
    }
}
