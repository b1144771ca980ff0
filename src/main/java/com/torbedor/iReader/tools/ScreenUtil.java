/*
 * Holds the display size, read from the application context's metrics, and a right cutout inset
 * that NotchScreenUtil writes.
 */
package com.torbedor.iReader.tools;

import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

/** Size of the app's display. */
public final class ScreenUtil {

    /** The part of the screen's right edge that a cutout covers, in pixels, as last applied to a screen (NotchScreenUtil). */
    public static int rightInset;

    private ScreenUtil() {
    }

    /** {width, height} of the display in pixels, in the current orientation. */
    public static int[] getScreenSize() {
        // Metrics come from the application context, so the result follows the current
        // configuration, not any one window.
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
