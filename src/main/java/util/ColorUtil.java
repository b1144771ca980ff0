/*
 * Single helper that scales the alpha of a packed ARGB colour and leaves its RGB bits unchanged.
 */
package util;

/**
 * Colour arithmetic.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** {@code color} with its alpha multiplied by {@code factor} (0..1). */
    public static int applyAlpha(int color, float factor) {
        // The unsigned shift reads alpha as 0..255 even when the top bit is set, and factor is
        // clamped to 0..1. For example, 0x80FF0000 with 0.5 gives round(128*0.5)=64, so
        // 0x40FF0000, while a factor of 2 keeps 128.
        int alpha = Math.round((color >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
