/*
 * Paints two filled sine bands in the paint's colour along the bottom of the bounds, the second at
 * half the alpha and shifted in phase. Animation is a self-rescheduling loop: start() records the
 * start time and invalidates, draw() derives the phase from elapsed time and schedules run(), and
 * run() invalidates again, until stop() unschedules it.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A header background of two sine waves in one colour along the bottom edge. After
 * {@link #start()} the waves drift sideways, one frame about every 16 ms, until {@link #stop()}.
 */
public class WaveDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_MS = 16;
    private static final long PERIOD_MS = 4000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean running;
    private long startTime;

    public WaveDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        // Phase is the fraction of the 4000 ms period elapsed, so the waves drift one full width
        // per period; e.g. 5000 ms elapsed gives 1000 / 4000 = 0.25, a quarter-width shift. A
        // stopped drawable always draws phase 0.
        float phase = running ? (SystemClock.uptimeMillis() - startTime) % PERIOD_MS / (float) PERIOD_MS : 0f;
        // With a height of 120 px the amplitude is 10, so the front wave centres 100 px below the
        // top and the back one 95 px.
        float amplitude = b.height() / 12f;
        int alpha = paint.getAlpha();
        drawWave(canvas, b, amplitude, phase, b.height() - amplitude * 2);
        paint.setAlpha(alpha / 2);
        drawWave(canvas, b, amplitude, phase + 0.35f, b.height() - amplitude * 2.5f);
        // The halved alpha is put back so the next frame, and setAlpha's value, start from the
        // full alpha.
        paint.setAlpha(alpha);
        if (running) {
            // Each frame books the next; stop() removes the pending run, and a stopped draw books
            // nothing.
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    /**
     * The shared path is reset for each wave; it runs from the bottom-left corner along one full
     * sine cycle across the width in 4 px steps, then to the bottom-right corner, and closes, so
     * the area under the curve is filled.
     */
    private void drawWave(Canvas canvas, Rect b, float amplitude, float phase, float baseY) {
        path.reset();
        path.moveTo(b.left, b.bottom);
        double twoPi = Math.PI * 2;
        for (int x = 0; x <= b.width(); x += 4) {
            double angle = twoPi * (x / (double) b.width() + phase);
            path.lineTo(b.left + x, (float) (b.top + baseY + amplitude * Math.sin(angle)));
        }
        path.lineTo(b.right, b.bottom);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void start() {
        // A second start() keeps the original start time, so the phase does not jump.
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the band along the bottom is painted, so the rest of the bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
