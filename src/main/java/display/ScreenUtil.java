/*
 * A stateless helper that reads the orientation from the context's resources.
 */
package display;

import android.content.Context;

/**
 * Screen facts read from the current configuration.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * The screen orientation as {@link android.content.res.Configuration#orientation}: 1 portrait,
     * 2 landscape, 3 square, 0 undefined.
     */
    public static int getScreenDirection(Context context) {
        // The value is read anew on each call, so after a rotation it reflects the configuration
        // then in force.
        return context.getResources().getConfiguration().orientation;
    }
}
