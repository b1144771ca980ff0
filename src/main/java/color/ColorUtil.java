/*
 * Static colour helper that scales a packed ARGB colour's alpha and keeps its red, green and blue
 * channels unchanged.
 */
package color;

import android.graphics.Color;

/** Colour arithmetic for the reader's views. */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** {@code color} with its alpha multiplied by {@code factor} (0 transparent .. 1 unchanged). */
    public static int adjustAlpha(int color, float factor) {
        // The rounded product is clamped to 0..255 below, so a factor above 1 or below 0 cannot
        // wrap. For example, alpha 200 at factor 0.5 gives 100.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }
}
