/*
 * Pads a view by the display cutout's left and right safe insets each time window insets reach it.
 * It also stores the right inset in ScreenUtil.rightInset for other code to read. The padding is
 * added to the view's own side padding as it was when the listener was set.
 */
package com.torbedor.iReader.tools;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Keeps a screen's content clear of a display cutout (notch) on the left or right edge, as in
 * landscape: the view is padded by the cutout's side safe insets whenever insets are applied.
 */
public final class NotchScreenUtil {

    private NotchScreenUtil() {
    }

    /**
     * Sets the view's insets listener, replacing any earlier one, and requests an inset pass at
     * once. It does nothing for a null view or before API 28.
     */
    public static void checkIfLeftNotchScreen(Window window, final View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // The base padding is captured once, so repeated inset passes replace the added inset
        // instead of stacking it.
        final int baseLeft = view.getPaddingLeft();
        final int baseRight = view.getPaddingRight();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                int left = cutout == null ? 0 : cutout.getSafeInsetLeft();
                int right = cutout == null ? 0 : cutout.getSafeInsetRight();
                // Written on every pass, so it always holds the inset of the screen that last
                // received insets. No cutout gives 0.
                ScreenUtil.rightInset = right;
                v.setPadding(baseLeft + left, v.getPaddingTop(), baseRight + right, v.getPaddingBottom());
                // The insets go on to the view's default handling, so its usual inset behaviour
                // still runs.
                return v.onApplyWindowInsets(insets);
            }
        });
        if (view.isAttachedToWindow()) {
            // An attached view can ask for insets itself. A detached view has to wait until the
            // window's decor view sends them down after it is attached.
            view.requestApplyInsets();
        } else if (window != null) {
            window.getDecorView().requestApplyInsets();
        }
    }
}
