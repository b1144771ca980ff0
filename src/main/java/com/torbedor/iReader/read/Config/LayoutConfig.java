/*
 * Resolves a layout name to page padding in inches and converts it to pixels with the screen's
 * dots per inch, so margins keep the same physical size across screens. Built-in names map to
 * fixed values. For the user layout, load reads and save writes the paddings under keys made of
 * the name and the screen direction, so each direction keeps its own set.
 */
package com.torbedor.iReader.read.Config;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.torbedor.iReader.DB.SPHelper;

import java.util.LinkedHashMap;

/**
 * A page layout: the page's padding left/right and top/bottom, in inches. The built-in layouts
 * have fixed values; the user's custom layout ("theme_user") is kept in {@link SPHelper}, one set
 * per screen direction.
 */
public class LayoutConfig {

    /** The largest paddings the custom distance window offers, in inches. */
    public static final float maxPaddingLR = 1.0f;
    public static final float maxPaddingTB = 1.0f;

    public static final String LAYOUT_NARROW = "layout_narrow";
    public static final String LAYOUT_NORMAL = "layout_normal";
    public static final String LAYOUT_WIDE = "layout_wide";
    public static final String LAYOUT_USER = "theme_user";

    private static final String KEY_LR = "config_layout_lr_";
    private static final String KEY_TB = "config_layout_tb_";

    public String name;

    /** The screen direction it is for (0 portrait). */
    public int direction;

    public float paddingLR;

    public float paddingTB;

    /** The layouts offered, by name, in the order of the styles they go with. */
    public static LinkedHashMap<String, ConfigSummary> summaries() {
        LinkedHashMap<String, ConfigSummary> map = new LinkedHashMap<String, ConfigSummary>();
        Config_Read.put(map, LAYOUT_NARROW, "窄边距");
        Config_Read.put(map, LAYOUT_NORMAL, "标准边距");
        Config_Read.put(map, LAYOUT_WIDE, "宽边距");
        Config_Read.put(map, LAYOUT_USER, "自定义");
        return map;
    }

    /** The layout called {@code name} for screen {@code direction}; unknown names give the normal one. */
    public static LayoutConfig load(String name, int direction) {
        LayoutConfig layout = new LayoutConfig();
        // Null becomes the normal layout; any unmatched name falls to the final branch.
        layout.name = name == null ? LAYOUT_NORMAL : name;
        layout.direction = direction;
        if (LAYOUT_NARROW.equals(layout.name)) {
            layout.paddingLR = 0.1f;
            layout.paddingTB = 0.15f;
        } else if (LAYOUT_WIDE.equals(layout.name)) {
            layout.paddingLR = 0.3f;
            layout.paddingTB = 0.35f;
        } else if (LAYOUT_USER.equals(layout.name)) {
            SPHelper sp = SPHelper.getInstance();
            // Missing keys give the normal layout's values, 0.2 and 0.25 inch; the values travel
            // through the int store as float bits.
            layout.paddingLR = Float.intBitsToFloat(sp.getInt(key(KEY_LR, layout), Float.floatToIntBits(0.2f)));
            layout.paddingTB = Float.intBitsToFloat(sp.getInt(key(KEY_TB, layout), Float.floatToIntBits(0.25f)));
        } else {
            layout.paddingLR = 0.2f;
            layout.paddingTB = 0.25f;
        }
        return layout;
    }

    /** The padding in px on this screen: left, top, right, bottom. */
    public int[] toPx() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Horizontal padding uses xdpi and vertical padding uses ydpi; e.g. 0.2 in at 320 xdpi
        // gives 64 px.
        int lr = Math.round(paddingLR * dm.xdpi);
        int tb = Math.round(paddingTB * dm.ydpi);
        return new int[]{lr, tb, lr, tb};
    }

    /**
     * Writes under this layout's name and direction; only the user layout's load reads these keys
     * back, so saving a built-in layout does not change what load returns.
     */
    public void save() {
        SPHelper sp = SPHelper.getInstance();
        sp.setInt(key(KEY_LR, this), Float.floatToIntBits(paddingLR));
        sp.setInt(key(KEY_TB, this), Float.floatToIntBits(paddingTB));
    }

    private static String key(String prefix, LayoutConfig layout) {
        // For example, the user layout in direction 0 gives config_layout_lr_theme_user_0.
        return prefix + layout.name + "_" + layout.direction;
    }
}
