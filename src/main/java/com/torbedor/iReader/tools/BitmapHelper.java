/*
 * Static helpers that test bitmaps, render a view into a new bitmap and write a bitmap to a PNG
 * file; saveBitmap refuses any bitmap that isInvalid rejects.
 */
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
        // Unlike isInvalid, this lets a zero-sized bitmap pass.
        return bitmap == null || bitmap.isRecycled();
    }
    /** The view drawn into a bitmap of its laid-out size (measured unbounded first when it has none). */
    public static Bitmap createViewBitmap(android.view.View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            // UNSPECIFIED lets the view take the size it wants, and laying it out at 0,0 gives
            // draw its bounds.
            int spec = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max keeps each side at least 1 because createBitmap throws for zero; a view that
        // still measures 0x0 yields a blank 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Writes {@code bitmap} as PNG to {@code path}; false when it cannot. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (isInvalid(bitmap) || path == null) {
            return false;
        }
        java.io.File file = new java.io.File(path);
        if (file.getParentFile() != null) {
            // Missing parent folders are created; if that fails, opening the stream throws and
            // false is returned.
            file.getParentFile().mkdirs();
        }
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }
}
