/*
 * Draws three balls that pulse in turn. A repeating ValueAnimator moves phase from 0 to 1 every
 * 900 ms and redraws the view. onDraw turns phase into each ball's size, with each ball offset
 * from the one before it. Stopping, which detaching also does, cancels the animator and redraws
 * the balls at phase 0.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: three balls in a row that grow and shrink one after another while the
 * animation runs ({@link #startBallAnimation()} / {@link #stopBallAnimation()}).
 */
public class BallProgressBar extends View {

    private static final int BALLS = 3;
    private static final long CYCLE_MS = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Position within the current cycle, from 0 to 1; reset to 0 when stopped.
     */
    private float phase;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFE8554D);
    }

    public void startBallAnimation() {
        // A second start while running is ignored, so only one animator ever updates phase.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        // Repeats until stopBallAnimation cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopBallAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48×16 dp unless the parent's measure spec fixes or limits the size; resolveSize
        // applies the spec.
        int width = resolveSize((int) (48 * density), widthMeasureSpec);
        int height = resolveSize((int) (16 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops an endless animator from invalidating a view that is no
        // longer in a window.
        stopBallAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) BALLS;
        // Each ball gets a third of the width, and its largest radius fits both that slot and the
        // height.
        float maxRadius = Math.min(slot, getHeight()) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < BALLS; i++) {
            // Each ball peaks a third of a cycle after the one before it.
            float t = (phase + 1f - i / (float) BALLS) % 1f;
            // Adding 1 keeps the sum positive, because Java's % keeps the sign. The scale rises
            // from 0.4 at t = 0 to 1 at t = 0.5, then falls back. Example at phase 0.5: ball 0 has
            // t = 0.5 and full size, ball 1 has t ≈ 0.167 and ball 2 has t ≈ 0.833, both at scale
            // 0.6.
            float scale = 0.4f + 0.6f * (1f - Math.abs(2f * t - 1f));
            // Centres sit in the middle of each slot; for a 96 px width they are at 16, 48 and 80
            // px.
            canvas.drawCircle(slot * i + slot / 2f, cy, maxRadius * scale, paint);
        }
    }
}
