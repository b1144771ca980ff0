/*
 * Changes a screen's system bars through its decor view's visibility flags and through a
 * SystemBarTintManager tint behind the status bar. Each helper adds or removes only its own flags
 * on top of the current ones, so the helpers can be combined freely. All of them ignore a null
 * activity.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.app.ui.SystemBarTintManager;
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
        // ORs the flags in, keeping flags set elsewhere such as full screen.
        // LAYOUT_HIDE_NAVIGATION lays out content as if the bar were gone, so the view does not
        // jump when the bar reappears.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Shows the navigation bar again (undoes {@link #closeNavigationBar}). */
    public static void openNavigationBar(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // Clears exactly the three flags that closeNavigationBar sets and leaves the rest.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    /**
     * A tint behind the status bar of {@code activity}; in {@code fullScreen} it starts hidden
     * (see {@link #setSystemBarEnabled}).
     */
    public static SystemBarTintManager getSystemBar(Activity activity, boolean fullScreen) {
        if (activity == null) {
            return null;
        }
        SystemBarTintManager manager = new SystemBarTintManager(activity);
        // Opaque black in ARGB.
        manager.setStatusBarTintColor(0xFF000000);
        // The tint is shown only when not in full screen.
        manager.setStatusBarTintEnabled(!fullScreen);
        return manager;
    }

    /** Shows or hides the tint of {@code manager} (may be null). */
    public static void setSystemBarEnabled(SystemBarTintManager manager, boolean enabled) {
        if (manager != null) {
            manager.setStatusBarTintEnabled(enabled);
        }
    }

    /** Leaves full screen: the status bar is shown again. */
    public static void setSystemBarNoFull(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // Clears only the full-screen flag; the navigation flags stay as they are.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
