package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/** Bitmap checks. */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    /** True for a missing, recycled or empty bitmap. */
    public static boolean isInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0;
    }
}
