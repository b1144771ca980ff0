/*
 * Reads once, from Android's system resources, whether the built-in display declares a cutout, and
 * if so takes the system status bar height as the notch band. Both values are set in a static
 * initializer when the class is first used. getNotchPadding then gives that band on both sides,
 * but only in landscape.
 */
package com.torbedor.iReader.tools;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Whether the device's built-in display has a cutout (notch) at the top, and how tall the band is
 * that it takes: the system's status bar height, which covers the cutout. Read once from the
 * system resources; a device without a declared cutout gives false and 0.
 */
public final class NotchUtil {

    /**
     * Set once in the static initializer and public, so any code may read it, or overwrite it.
     */
    public static boolean isNotchScreen;
    /**
     * Stays 0 when there is no cutout or the status bar height resource isn't found.
     */
    public static int notchHeight;

    static {
        Resources res = Resources.getSystem();
        // getIdentifier returns 0 when the system has no such resource, and that counts as no
        // cutout.
        int cutoutId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        String cutout = null;
        try {
            cutout = cutoutId == 0 ? null : res.getString(cutoutId);
        } catch (Resources.NotFoundException e) {
            // no cutout declared
        }
        // An empty cutout string counts the same as none.
        isNotchScreen = !TextUtils.isEmpty(cutout);
        if (isNotchScreen) {
            int barId = res.getIdentifier("status_bar_height", "dimen", "android");
            notchHeight = barId == 0 ? 0 : res.getDimensionPixelSize(barId);
        }
    }

    /**
     * The room {left, right} to keep clear at the sides: the notch band on each side when a notch
     * screen is held in landscape, else none.
     */
    public static int[] getNotchPadding() {
        // Orientation is read fresh on every call. A notch device with a 24 px band gives {24, 24}
        // in landscape and {0, 0} in portrait.
        int pad = isNotchScreen && Resources.getSystem().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? notchHeight : 0;
        return new int[]{pad, pad};
    }

    private NotchUtil() {
    }
}
