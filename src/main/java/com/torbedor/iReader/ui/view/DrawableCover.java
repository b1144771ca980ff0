/*
 * Drawable that paints a cover bitmap scaled to its bounds, with an optional overlay drawn on top.
 * setCoverAnim records a start time and a host view. Each draw during the first 300 ms derives the
 * alpha from the time passed and asks the host to redraw on the next animation frame, so the fade
 * advances frame by frame. Once the time is up, the host is dropped and later draws use full
 * alpha. setCover shows a bitmap at once by clearing the host.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A book cover drawn stretched over the drawable's bounds. A new cover set with
 * {@link #setCoverAnim} fades in over 300 ms.
 */
public class DrawableCover extends Drawable {

    private static final long FADE_MS = 300;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private Bitmap cover;
    private long fadeStart;
    private View fadeHost;

    /**
     * @param name     book name (unused while a cover bitmap is shown)
     * @param cover    the first cover bitmap (may be null)
     * @param overlay  drawn over the cover when not null
     * @param bookType book type, -1 when unknown
     */
    public DrawableCover(Context context, String name, Bitmap cover, Drawable overlay, int bookType) {
        this.cover = cover;
        this.overlay = overlay;
    }

    private final Drawable overlay;

    /** Shows {@code bitmap}, fading it in over {@code host} (which is redrawn while fading). */
    public void setCoverAnim(Bitmap bitmap, View host) {
        cover = bitmap;
        fadeHost = host;
        fadeStart = SystemClock.uptimeMillis();
        // invalidateSelf asks the drawable's callback for a redraw, which draws the first fade
        // frame.
        invalidateSelf();
    }

    /** Shows {@code bitmap} at once. */
    public void setCover(Bitmap bitmap) {
        cover = bitmap;
        fadeHost = null;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap is skipped because it cannot be drawn; the overlay is still drawn.
        if (cover != null && !cover.isRecycled()) {
            int alpha = 255;
            if (fadeHost != null) {
                long elapsed = SystemClock.uptimeMillis() - fadeStart;
                if (elapsed < FADE_MS) {
                    // For example, 150 ms into the fade gives 255 × 150 / 300 = 127; the long
                    // arithmetic multiplies before dividing, so the value is not cut to 0 early.
                    alpha = (int) (255 * elapsed / FADE_MS);
                    fadeHost.postInvalidateOnAnimation();
                } else {
                    fadeHost = null;
                }
            }
            // Each draw sets the paint's alpha, so a value passed to setAlpha lasts only until the
            // next draw.
            paint.setAlpha(alpha);
            src.set(0, 0, cover.getWidth(), cover.getHeight());
            canvas.drawBitmap(cover, src, getBounds(), paint);
        }
        if (overlay != null) {
            // The overlay's bounds are set on each draw, so it follows the cover when the bounds
            // change.
            overlay.setBounds(getBounds());
            overlay.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the cover fades in and may be absent.
        return PixelFormat.TRANSLUCENT;
    }
}
