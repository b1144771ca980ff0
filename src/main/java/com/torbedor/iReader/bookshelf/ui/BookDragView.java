/*
 * Draws a dragged book's picture at a point and scale that either follow the finger or run through
 * a decelerating move animation, inside a popup that fills the screen. The grid passes each touch
 * event to onDragEvent, which moves the picture only in mode 0 when nothing else holds it, and
 * forwards move (1) and lift (2) statuses to the drag listener until released is set.
 * startMoveAnimation writes the same centerX, centerY and scale fields as the finger path, so
 * showAnimating and mode keep the two apart. reset must run before the view is reused, because
 * flags and listeners otherwise carry over.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import dj.IBookDragViewVisibleListener;
import dj.IDragAnimationListener;
import dj.IDragOnBookFolderListener;
import dj.IRecycleFolderListener;

/**
 * The floating image of a book being dragged. It fills a full-screen popup and draws its drawable
 * (whose bounds are given around the point it is held at) at a moving point and scale. The grid
 * feeds it the finger's events through {@link #onDragEvent}; move animations report their start and
 * end to the animation listener.
 */
public class BookDragView extends View {

    /** Told when the view has left the screen (its popup was closed). */
    public interface OnViewStateChangeListener {
        void onViewStateChanged();
    }

    /** The drag came from an open folder. */
    public boolean fromFolder;
    /** A move animation of the lift is running. */
    public boolean showAnimating;
    /** The finger has been lifted. */
    public boolean released;
    /** The book was dropped onto the shelf or a folder. */
    public boolean dropped;

    private Drawable drawable;
    private float centerX;
    private float centerY;
    /**
     * Drawing scale about the held point; 1 draws the drawable at its own bounds.
     */
    private float scale = 1f;
    /** 0 while following the finger, 1 while settling after the release. */
    private int mode;
    /**
     * Set on the first draw that has a drawable, so the visible listener hears state 1 once per
     * drag; only reset clears it.
     */
    private boolean visibleReported;
    /**
     * The running move animation, if any; each startMoveAnimation cancels and replaces it.
     */
    private ValueAnimator animator;

    private IDragOnBookFolderListener dragListener;
    private IDragAnimationListener animationListener;
    private IBookDragViewVisibleListener visibleListener;
    private IRecycleFolderListener recycleListener;
    private OnViewStateChangeListener stateListener;

    public BookDragView(Context context) {
        super(context);
    }

    public BookDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the state left by an earlier drag. */
    public void reset() {
        // Listeners first, so cancelling a running animation reports nothing to the old drag.
        dragListener = null;
        animationListener = null;
        visibleListener = null;
        recycleListener = null;
        stateListener = null;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        fromFolder = false;
        showAnimating = false;
        released = false;
        dropped = false;
        mode = 0;
        scale = 1f;
        visibleReported = false;
        // With no drawable, onDraw draws nothing until setImageDrawable supplies a new one.
        drawable = null;
    }

    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    /**
     * Setting 1 stops onDragEvent from moving the picture; the drag listener still receives
     * statuses.
     */
    public void setmMode(int mode) {
        this.mode = mode;
    }

    public void setmIDragOnBookFolderListener(IDragOnBookFolderListener listener) {
        dragListener = listener;
    }

    public void setmIDragAnimationListener(IDragAnimationListener listener) {
        animationListener = listener;
    }

    public void setmIBookDragViewVisibleListener(IBookDragViewVisibleListener listener) {
        visibleListener = listener;
    }

    public void setmIRecyleFolderListener(IRecycleFolderListener listener) {
        recycleListener = listener;
    }

    public void setonViewStateChangeListener(OnViewStateChangeListener listener) {
        stateListener = listener;
    }

    /** Y of the point the image is held at, in the popup's coordinates. */
    public float getCenterY() {
        return centerY;
    }

    /** The folder the book came from may now close: tells the recycle listener once. */
    public void recycleFolder() {
        IRecycleFolderListener l = recycleListener;
        // Cleared before the call, so a repeat call, even one made from inside onRecycleFolder,
        // reaches the listener at most once.
        recycleListener = null;
        if (l != null) {
            l.onRecycleFolder();
        }
    }

    /**
     * A finger event in the popup's coordinates: the image follows the finger while it moves
     * (status 1 to the drag listener); lifting or cancelling reports status 2.
     */
    public void onDragEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The picture follows the finger only in mode 0, with no move animation running
                // and before the release; otherwise the animation owns the position.
                if (mode == 0 && !showAnimating && !released) {
                    centerX = ev.getX();
                    centerY = ev.getY();
                    invalidate();
                }
                // Status 1 still reaches the listener while an animation runs; after the release
                // nothing is forwarded.
                if (dragListener != null && !released) {
                    dragListener.onDrag(1, ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is reported like a lift, as status 2, so the listener ends the drag
                // either way.
                if (dragListener != null && !released) {
                    dragListener.onDrag(2, ev);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the image from (fromX, fromY) to (toX, toY) while scaling it from fromScale to toScale,
     * over duration ms. method is handed back to the animation listener at the start (state 1) and
     * the end (state 2); delay (negative for none) postpones the start.
     */
    public void startMoveAnimation(final float fromX, final float toX, final float fromY, final float toY,
                                   final float fromScale, final float toScale, final int duration,
                                   final int method, int delay) {
        // Cancelling the previous animator runs its end callback, so the earlier method gets its
        // state 2 before this one starts.
        if (animator != null) {
            animator.cancel();
        }
        // Jumps to the start values at once, so a frame drawn before the first update already
        // shows the start.
        centerX = fromX;
        centerY = fromY;
        scale = fromScale;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        // Zero or negative delays keep the animator's default of starting at once.
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Each value is a straight blend by the decelerated fraction f: at half the
                // duration f is 0.75, so a move from x 100 to 300 is at 250.
                centerX = fromX + (toX - fromX) * f;
                centerY = fromY + (toY - fromY) * f;
                scale = fromScale + (toScale - fromScale) * f;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (animationListener != null) {
                    animationListener.onDragAnimation(1, method, duration);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the animation is cancelled, including from reset and detach,
                // unless the listener was cleared first.
                if (animationListener != null) {
                    animationListener.onDragAnimation(2, method, duration);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        canvas.save();
        // The drawable's bounds lie around (0, 0), so translating to the held point and then
        // scaling grows or shrinks the picture about that point.
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        drawable.draw(canvas);
        canvas.restore();
        // The flag is set even with no listener, so a visible listener attached after the first
        // draw never hears state 1.
        if (!visibleReported) {
            visibleReported = true;
            if (visibleListener != null) {
                visibleListener.onVisibleChanged(1);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here fires the end callback, which reports state 2 for a running move.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (visibleListener != null) {
            visibleListener.onVisibleChanged(0);
        }
        if (stateListener != null) {
            // Cleared before the call, so the notice fires once even if the view is attached and
            // detached again.
            OnViewStateChangeListener l = stateListener;
            stateListener = null;
            l.onViewStateChanged();
        }
    }
}
