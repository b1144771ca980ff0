/*
 * Loads and saves the user's custom page look as four preference entries under fixed keys. load()
 * reads each entry with a default value, and save() writes all four back, so a caller edits the
 * public fields between the two calls.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The user's own page look ("theme_user"): a background colour or image and a font colour, kept
 * in {@link SPHelper}.
 */
public class UserStoreConfig {

    /**
     * These are the keys in SPHelper; renaming one makes load() fall back to its default for
     * anything saved under the old key.
     */
    static final String KEY_BG_COLOR = "config_user_bg_color";
    static final String KEY_BG_IMG = "config_user_bg_img";
    static final String KEY_USE_BG_IMG = "config_user_use_bg_img";
    static final String KEY_FONT_COLOR = "config_user_font_color";

    public int bgColor;

    /** Path of the background image file. */
    public String bgImg;

    /** True if the page background is {@link #bgImg} rather than {@link #bgColor}. */
    public boolean useBgImg;

    public int fontColor;

    /** The stored user look (a light page with dark text until the user sets one). */
    public static UserStoreConfig load() {
        SPHelper sp = SPHelper.getInstance();
        UserStoreConfig config = new UserStoreConfig();
        config.bgColor = sp.getInt(KEY_BG_COLOR, 0xFFF6F1E7);
        config.bgImg = sp.getString(KEY_BG_IMG, "");
        config.useBgImg = sp.getBoolean(KEY_USE_BG_IMG, false);
        config.fontColor = sp.getInt(KEY_FONT_COLOR, 0xFF333333);
        return config;
    }

    public void save() {
        SPHelper sp = SPHelper.getInstance();
        sp.setInt(KEY_BG_COLOR, bgColor);
        // A null image path is stored as the empty string, which is also the default that load()
        // returns, so null never comes back from a round trip.
        sp.setString(KEY_BG_IMG, bgImg == null ? "" : bgImg);
        sp.setBoolean(KEY_USE_BG_IMG, useBgImg);
        sp.setInt(KEY_FONT_COLOR, fontColor);
    }
}
