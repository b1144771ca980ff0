package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/**
 * Bitmap checks.
 */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    /** True if {@code bitmap} cannot be drawn: null, recycled or empty. */
    public static boolean isInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0;
    }

    /** Whether {@code bitmap} is missing or recycled. */
    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
