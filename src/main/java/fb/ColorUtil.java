/*
 * Stateless integer ARGB arithmetic.
 */
package fb;

/**
 * Colour arithmetic.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** {@code color} with its alpha replaced by {@code alpha} (0..1). */
    public static int withAlpha(int color, float alpha) {
        // Alpha is clamped, scaled and rounded: 0.5 gives 128 (0x80), and 1.5 counts as 1, giving
        // 255.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (color & 0x00ffffff) | (a << 24);
    }
}
