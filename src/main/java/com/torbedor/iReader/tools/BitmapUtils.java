/*
 * A single static check that matches BitmapHelper.isRecycled: a null bitmap and a recycled one
 * both count as recycled.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/** Checks on bitmaps before they are shown. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** True when {@code bitmap} is missing or already recycled, so it must not be drawn. */
    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
