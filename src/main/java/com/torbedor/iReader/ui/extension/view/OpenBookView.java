/*
 * Animates a book from its place on the shelf to fill this view, and back again. startAnim stores
 * the cover, background and frame drawables, fixes the start point and runs progress from 0 to 1.
 * endAnim runs progress from 1 to 0 with whatever drawables and point are still stored. On each
 * animation frame, progress is set and the view redrawn, and onDraw derives every bound from
 * progress and the first point alone. clearCache cancels any run and forgets all state.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.ui.BookImageView;

/**
 * Full-screen overlay that plays the "open book" animation: from the cover's place on the shelf
 * the book grows to fill the screen while its cover swings open to the left; closing plays it
 * backwards to the first point (the cover's place, possibly off screen).
 */
public class OpenBookView extends View {

    /**
     * Length of each open or close run, in milliseconds.
     */
    private static final int DURATION = 400;

    /**
     * Stays set until clearCache, so a close lands on the same place the open started from.
     */
    private Point firstPoint;
    private Drawable cover;
    private Drawable background;
    private Drawable frame;
    /** 0 closed at the first point, 1 open over the whole view. */
    private float progress;
    private ValueAnimator animator;

    public OpenBookView(Context context) {
        super(context);
    }

    /** Top-left corner, in this view, of the cover the animation starts from and returns to. */
    public void setFirstPoint(Point point) {
        // Copied, so the caller can reuse or change its own Point without moving the animation's
        // anchor.
        firstPoint = point == null ? null : new Point(point);
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /**
     * Opens the book whose cover sits at (x, y): cover, background (the page under it) and frame
     * (drawn over both) grow to full size. Without a cover drawable the cover is read from the
     * image file coverPath.
     */
    public void startAnim(Animator.AnimatorListener listener, Drawable cover, Drawable background,
                          Drawable frame, int x, int y, String coverPath) {
        // A drawable that is passed in wins over the file. If decoding gives no bitmap, the cover
        // stays null and is simply not drawn.
        if (cover == null && coverPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
            if (bitmap != null) {
                cover = new BitmapDrawable(getResources(), bitmap);
            }
        }
        this.cover = cover;
        this.background = background;
        this.frame = frame;
        // A point set earlier with setFirstPoint takes precedence over (x, y).
        if (firstPoint == null) {
            firstPoint = new Point(x, y);
        }
        setVisibility(VISIBLE);
        // The listener is attached to the ValueAnimator, so its end callback tells the caller when
        // the book is fully open.
        run(0f, 1f, listener);
    }

    /** Closes the book back onto the first point. target is the book being closed. */
    public void endAnim(Animator.AnimatorListener listener, ShelfAnimTarget target) {
        // The drawables and point from the last startAnim are reused. After clearCache the point
        // is null, so onDraw draws nothing.
        setVisibility(VISIBLE);
        run(1f, 0f, listener);
    }

    /** Drops the drawables and the first point. */
    public void clearCache() {
        // Cancelled first, so no late update callback redraws using the cleared state.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        cover = null;
        background = null;
        frame = null;
        firstPoint = null;
        progress = 0f;
        invalidate();
    }

    private void run(float from, float to, Animator.AnimatorListener listener) {
        // A run still in progress is cancelled so that only one animator writes progress. Its
        // listener receives the cancel and end callbacks.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        // The interpolator eases progress, so the book moves slowly at both ends and fastest in
        // the middle.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // A null listener is allowed; the run then goes unobserved.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // There is nothing to place before a start point is known or before layout has given the
        // view a size.
        if (firstPoint == null || getWidth() == 0) {
            return;
        }
        // Width and height grow linearly from the cover's size to the view's. For example, a 100
        // px wide cover in a 1080 px view at progress 0.5 gives 100 + 980 × 0.5 = 590 px.
        float w = BookImageView.COVER_WIDTH + (getWidth() - BookImageView.COVER_WIDTH) * progress;
        float h = BookImageView.COVER_HEIGHT + (getHeight() - BookImageView.COVER_HEIGHT) * progress;
        // The top-left corner slides toward the view's origin. For example, a first point of (200,
        // 300) at progress 0.5 gives (100, 150), and at progress 1 the book covers the whole view.
        int left = (int) (firstPoint.x * (1 - progress));
        int top = (int) (firstPoint.y * (1 - progress));
        int right = (int) (left + w);
        int bottom = (int) (top + h);
        // Layers are drawn as background, then cover, then frame, so the frame lies over the other
        // two.
        if (background != null) {
            background.setBounds(left, top, right, bottom);
            background.draw(canvas);
        }
        // At full progress the cover would have zero width, so drawing it is skipped.
        if (cover != null && progress < 1f) {
            // The cover turns about its left edge: its width shrinks to nothing as the book opens.
            cover.setBounds(left, top, (int) (left + w * (1 - progress)), bottom);
            cover.draw(canvas);
        }
        if (frame != null) {
            frame.setBounds(left, top, right, bottom);
            frame.draw(canvas);
        }
    }
}
