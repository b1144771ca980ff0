/*
 * Adds one plain view to the top of an activity's decor view, as wide as the window and as tall as
 * the system status bar, and shows, hides or colours it on request. The view stays hidden until
 * setStatusBarTintEnabled(true) is called, and its height is fixed when the manager is built.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar: a view as tall as the status bar laid over
 * the top of the activity's window, shown while the tint is enabled.
 */
public class SystemBarTintManager {

    private final View statusBarTintView;
    private boolean statusBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setVisibility(View.GONE);
        // Each instance adds its own view, so a second manager for the same activity adds a second
        // view.
        decor.addView(statusBarTintView);
    }

    private static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's own status_bar_height dimension; if nothing is found the height
        // is 0, and the tint stays invisible even when enabled.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Shows or hides the tint. */
    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isStatusBarTintEnabled() {
        return statusBarTintEnabled;
    }

    /** The colour shown behind the status bar (ARGB). */
    public void setStatusBarTintColor(int color) {
        // The colour is kept on the view, so it may be set before or after enabling and survives
        // hiding.
        statusBarTintView.setBackgroundColor(color);
    }
}
