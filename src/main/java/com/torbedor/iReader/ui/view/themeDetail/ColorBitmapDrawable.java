/*
 * A Drawable that fills its bounds with a fixed colour and draws an optional bitmap, unscaled, at
 * the centre, clipped to the bounds. Alpha and colour filter go to the paint, which only the
 * bitmap uses. getOpacity reports it as opaque.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A placeholder: its bounds filled with one colour and a bitmap (may be null) at its own size in
 * the middle.
 */
public class ColorBitmapDrawable extends Drawable {

    private final int color;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ColorBitmapDrawable(int color, Bitmap bitmap) {
        this.color = color;
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // drawColor fills the whole current clip, so this clip keeps the fill, and a bitmap larger
        // than the bounds, inside the drawable. save and restore undo the clip for whatever the
        // canvas draws next.
        canvas.clipRect(bounds);
        canvas.drawColor(color);
        // A recycled bitmap is skipped, because drawing one throws; the colour fill still shows.
        if (bitmap != null && !bitmap.isRecycled()) {
            // Centres the bitmap: bounds 0 to 200 wide with an 80 px bitmap put its left edge at
            // 100 - 40 = 60.
            canvas.drawBitmap(bitmap, bounds.exactCenterX() - bitmap.getWidth() / 2f,
                    bounds.exactCenterY() - bitmap.getHeight() / 2f, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the bitmap is affected, because drawColor does not use the paint, so the fill stays
        // fully opaque.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
