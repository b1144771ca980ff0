/*
 * Answers skin queries for the skinned views. The default-skin test compares the name with a fixed
 * string, and drawables and colours are fetched from ThemeManager's shared instance on each call,
 * so they follow whatever theme it holds at that moment.
 */
package com.torbedor.iReader.theme;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * The reader's skin as the skinned views ask for it: whether a skin is the default one, and the
 * skin's drawables and colours, taken from the app's current theme.
 */
public class ITheme {

    /** Name of the built-in skin (the string theme_default_title). */
    public static final String DEFAULT_SKIN_NAME = "默认";

    /** Whether {@code skinName} is the default skin (no name counts as the default). */
    public boolean isCurrDefaultSkin(String skinName) {
        // Null and empty names both count as the default skin.
        return TextUtils.isEmpty(skinName) || DEFAULT_SKIN_NAME.equals(skinName);
    }

    /** The skin's drawable for {@code resId}. */
    public Drawable theme(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    /** The skin's colour for {@code colorId}. */
    public int loadColor(int colorId) {
        return ThemeManager.getInstance().getColor(colorId);
    }
}
