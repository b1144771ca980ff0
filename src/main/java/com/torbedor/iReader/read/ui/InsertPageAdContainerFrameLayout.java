/*
 * Decides once per gesture, on the down event, whether the whole gesture belongs to this
 * container. The reader's fragment must be resumed, and the touch must land on a visible leaf
 * view, found by walking the child tree from the topmost child down. The decision is kept in
 * touching, so the move, up and cancel events of that gesture follow it. Returning false lets the
 * window pass the gesture to the view beneath.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * The container laid over the page for a page inserted between pages (an ad page). It takes a touch
 * only where a visible child of its inserted page is, and only while its reader (the fragment set
 * with {@link #setFragment}) is resumed; every other touch goes through to the page below.
 */
public class InsertPageAdContainerFrameLayout extends FrameLayout {

    /**
     * Held weakly, so this view does not keep the fragment alive; a cleared reference reads as not
     * resumed.
     */
    private WeakReference<Fragment> fragmentRef;
    /**
     * Set only on ACTION_DOWN and cleared on up or cancel. Between them it routes every event of
     * the gesture the same way, so a gesture accepted on down is not dropped when the finger moves
     * off the content.
     */
    private boolean touching;

    public InsertPageAdContainerFrameLayout(Context context) {
        super(context);
    }

    public InsertPageAdContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
        fragmentRef = fragment == null ? null : new WeakReference<>(fragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided only here, so a move event can never start a gesture whose down event was
            // refused.
            touching = isReaderResumed() && hitsContent(this, ev.getX(), ev.getY());
        }
        // Returning false for the down event tells the parent this view takes no part in the
        // gesture, so the touch reaches the page beneath.
        if (!touching) {
            return false;
        }
        // Cleared before the last event is passed on, so the next gesture starts refused unless
        // its own down event qualifies.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isReaderResumed() {
        Fragment fragment = fragmentRef == null ? null : fragmentRef.get();
        return fragment != null && fragment.isResumed();
    }

    /** True when (x, y), in the group's coordinates, lies on a visible leaf view inside it. */
    private static boolean hitsContent(ViewGroup group, float x, float y) {
        // Walks from the last child, which is drawn on top, so the topmost view under the point is
        // tried first. Example: the group is not scrolled and a child sits at left 100, top 50,
        // size 200x80. A touch at (150, 60) maps to (50, 10), which is inside, and is then tested
        // against that child's own children.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            float cx = x + group.getScrollX() - child.getLeft();
            float cy = y + group.getScrollY() - child.getTop();
            if (cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight()) {
                continue;
            }
            // A leaf counts as a hit, but a group counts only if one of its visible descendants is
            // under the point. A touch on a group's empty area goes on to the siblings below it
            // and can fall through.
            if (!(child instanceof ViewGroup) || hitsContent((ViewGroup) child, cx, cy)) {
                return true;
            }
        }
        return false;
    }
}
