/*
 * Resolves a style name to line and paragraph spacing, which Config_Read copies into its
 * Read_Style. Built-in names map to fixed values. The user style reads its spacings from keys made
 * of a prefix and the style name; save writes those keys, storing the floats as int bits.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

import java.util.LinkedHashMap;

/**
 * A text style: the line and paragraph spacing, as fractions of the font size. The built-in
 * styles have fixed values; any other name (the user's custom style "theme_user") is kept in
 * {@link SPHelper}.
 */
public class StyleConfig {

    /** The largest spacings the custom distance window offers. */
    public static final float maxLineSpace = 2.0f;
    public static final float maxSectSpace = 3.0f;

    public static final String STYLE_COMPACT = "style_compact";
    public static final String STYLE_NORMAL = "style_normal";
    public static final String STYLE_LOOSE = "style_loose";
    public static final String STYLE_USER = "theme_user";

    private static final String KEY_LINE = "config_style_line_";
    private static final String KEY_SECT = "config_style_sect_";

    public String name;

    public float lineSpace;

    public float sectSpace;

    /** The styles offered, by name, in the order shown (the i-th goes with the i-th layout). */
    public static LinkedHashMap<String, ConfigSummary> summaries() {
        // Insertion order is the display order, and a new map is built on each call.
        LinkedHashMap<String, ConfigSummary> map = new LinkedHashMap<String, ConfigSummary>();
        Config_Read.put(map, STYLE_COMPACT, "紧凑");
        Config_Read.put(map, STYLE_NORMAL, "标准");
        Config_Read.put(map, STYLE_LOOSE, "宽松");
        Config_Read.put(map, STYLE_USER, "自定义");
        return map;
    }

    /** The style called {@code name}; an unknown built-in name gives the normal style. */
    public static StyleConfig load(String name) {
        StyleConfig style = new StyleConfig();
        // Null becomes the normal style; unmatched names fall to the final branch with the normal
        // spacing.
        style.name = name == null ? STYLE_NORMAL : name;
        if (STYLE_COMPACT.equals(style.name)) {
            style.lineSpace = 0.2f;
            style.sectSpace = 0.5f;
        } else if (STYLE_LOOSE.equals(style.name)) {
            style.lineSpace = 0.8f;
            style.sectSpace = 1.5f;
        } else if (STYLE_USER.equals(style.name)) {
            SPHelper sp = SPHelper.getInstance();
            // Missing keys give the normal spacings, 0.5 and 1.0; the key read here is
            // config_style_line_theme_user.
            style.lineSpace = Float.intBitsToFloat(sp.getInt(KEY_LINE + style.name, Float.floatToIntBits(0.5f)));
            style.sectSpace = Float.intBitsToFloat(sp.getInt(KEY_SECT + style.name, Float.floatToIntBits(1.0f)));
        } else {
            style.lineSpace = 0.5f;
            style.sectSpace = 1.0f;
        }
        return style;
    }

    /** Stores the spacings under this style's name (only the user's style keeps them). */
    public void save() {
        SPHelper sp = SPHelper.getInstance();
        // Saves under any name, but only the user style's load reads these keys back.
        sp.setInt(KEY_LINE + name, Float.floatToIntBits(lineSpace));
        sp.setInt(KEY_SECT + name, Float.floatToIntBits(sectSpace));
    }
}
