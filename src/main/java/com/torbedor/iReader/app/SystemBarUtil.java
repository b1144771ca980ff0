package com.torbedor.iReader.app;

import android.app.Activity;
import android.view.View;

/**
 * Helpers for the system navigation bar.
 */
public final class SystemBarUtil {

    /** The navigation bar colour the system gave the first screen, 0 until it is recorded. */
    private static int defaultNavigationBarColor;

    private SystemBarUtil() {
    }

    /** Records the system's own navigation bar colour so screens can restore it. */
    public static void setDefaultNavigationBarColor(int color) {
        defaultNavigationBarColor = color;
    }

    /**
     * Hides the navigation bar of the activity. It comes back for a moment when the user swipes
     * from the screen edge (sticky immersive mode).
     */
    public static void closeNavigationBar(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
