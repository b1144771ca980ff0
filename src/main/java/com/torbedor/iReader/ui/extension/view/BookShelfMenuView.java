/*
 * Draws one bitmap centred in the view and rotated about the view's centre. setData supplies the
 * bitmap and its square size. startAnim and endAnim run a 250 ms animation that moves the angle
 * toward 180° or back to 0°, redrawing on every frame. Until setData gives a live bitmap and a
 * positive size, onDraw draws nothing.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * An icon that turns between its closed (0°) and open (180°) state when a panel it belongs to
 * opens ({@link #startAnim}) or closes ({@link #endAnim}).
 */
public class BookShelfMenuView extends View {

    private Bitmap bitmap;
    private int size;
    /**
     * Current rotation in degrees. Each animation starts from this value, so reversing in the
     * middle of a turn carries on from where the icon is instead of jumping.
     */
    private float angle;

    public BookShelfMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The icon, drawn {@code size} px square with {@code padding} px around it. */
    public void setData(int size, int padding, Bitmap bitmap) {
        this.size = size;
        this.bitmap = bitmap;
        setPadding(padding, padding, padding, padding);
        invalidate();
    }

    public void startAnim() {
        turnTo(180f);
    }

    public void endAnim() {
        turnTo(0f);
    }

    private void turnTo(float target) {
        ValueAnimator animator = ValueAnimator.ofFloat(angle, target).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap can no longer be drawn, so it is skipped like a missing one.
        if (bitmap == null || bitmap.isRecycled() || size <= 0) {
            return;
        }
        canvas.save();
        // The pivot is the view's centre, which is also the bitmap's centre, so the icon turns in
        // place.
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        // The bitmap is scaled into a size-by-size square centred in the view. For example, a 100
        // px view with size 40 draws into (30, 30, 70, 70).
        canvas.drawBitmap(bitmap, null, new android.graphics.Rect((getWidth() - size) / 2, (getHeight() - size) / 2,
                (getWidth() + size) / 2, (getHeight() + size) / 2), null);
        canvas.restore();
    }
}
