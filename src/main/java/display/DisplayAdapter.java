/*
 * A stateless helper that sets one window attribute on request; it changes nothing on systems
 * without cutout support.
 */
package display;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Fits an activity's window to the display: on screens with a cutout (notch) the window may be
 * laid out into the cutout area along the short edges, so a full-screen page (the splash) has no
 * black band.
 */
public final class DisplayAdapter {

    private DisplayAdapter() {
    }

    /**
     * @param layoutInCutout true to let the window extend into the cutout area, false for the
     *                       system default
     */
    public static void adapt(Activity activity, boolean layoutInCutout) {
        // layoutInDisplayCutoutMode exists from API 28 (P), so older systems and a null activity
        // return with the window unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = layoutInCutout
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        // Changing the field alone does not update the window; setAttributes is what applies the
        // new mode.
        activity.getWindow().setAttributes(lp);
    }
}
