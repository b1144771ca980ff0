package com.torbedor.iReader.tools;

import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

/** Size of the app's display. */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /** {width, height} of the display in pixels, in the current orientation. */
    public static int[] getScreenSize() {
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
