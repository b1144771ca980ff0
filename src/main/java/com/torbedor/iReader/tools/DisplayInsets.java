/*
 * Reads the display cutout's safe insets from the root window insets of the activity that APP
 * reports as current. The result is always a fresh four-element array, with zeros wherever the
 * data isn't available.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.torbedor.iReader.app.APP;

/**
 * The parts of the screen in front that a display cutout (notch) covers, so popups can keep
 * clear of them.
 */
public final class DisplayInsets {

    private DisplayInsets() {
    }

    /**
     * The cutout's safe insets of the screen in front, in pixels: {left, top, right, bottom}; all
     * 0 without a cutout, before Android 9, or when no screen is in front.
     */
    public static int[] getPadding() {
        int[] padding = new int[4];
        // DisplayCutout and WindowInsets.getDisplayCutout exist only from API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return padding;
        }
        // The activity comes from APP.getCurrActivity, so the insets follow whichever screen that
        // reports.
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.getWindow() == null) {
            return padding;
        }
        View decor = activity.getWindow().getDecorView();
        // getRootWindowInsets returns null while the decor view is not attached, for example early
        // in onCreate, and that case gives zeros.
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            padding[0] = cutout.getSafeInsetLeft();
            padding[1] = cutout.getSafeInsetTop();
            padding[2] = cutout.getSafeInsetRight();
            padding[3] = cutout.getSafeInsetBottom();
        }
        return padding;
    }
}
