/*
 * Turns taps on the frame into shadow-area clicks. onTouchEvent takes every gesture that no child
 * consumed, records where it went down, and on release calls the listener only if the finger
 * stayed within the touch slop on both axes. While setEditState(true) holds, onInterceptTouchEvent
 * also claims a down that lands outside the focused view's visible rectangle. A tap beside the
 * field being edited then closes through the same path instead of reaching the child under it.
 * downX and downY are shared by both methods.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import shelflistener.FolderClickListener;

/**
 * Full-screen frame of an open folder or panel. A tap on its shaded area (where no child takes the
 * touch) is reported to the shadow-area listener. While a name is being edited, a tap anywhere
 * outside the field being edited is reported the same way.
 */
public class BookShelfFrameLayout extends FrameLayout {

    private FolderClickListener shadowListener;
    private boolean editing;
    private float downX;
    private float downY;
    /**
     * Distance in pixels a finger may move and still count as a tap; read once from the context's
     * ViewConfiguration.
     */
    private final int touchSlop;

    public BookShelfFrameLayout(Context context) {
        this(context, null);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setmIClickShadowAreaListener(FolderClickListener listener) {
        shadowListener = listener;
    }

    /** True while the frame is shown on screen. */
    public boolean isOpened() {
        return getVisibility() == View.VISIBLE && getParent() != null;
    }

    /** true while a text field inside the frame is being edited. */
    public void setEditState(boolean editing) {
        this.editing = editing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (editing && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View focused = findFocus();
            if (focused != null) {
                Rect r = new Rect();
                focused.getGlobalVisibleRect(r);
                // Raw coordinates are used because getGlobalVisibleRect gives a rectangle in
                // global rather than local coordinates. A down inside the field is left to the
                // field, so editing continues.
                if (!r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    downX = ev.getX();
                    downY = ev.getY();
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Returning true on the down is what makes this view receive the rest of the
                // gesture, including the up.
                return true;
            case MotionEvent.ACTION_UP:
                // Example with a slop of 16: down at (100, 100) and up at (110, 112) differ by 10
                // and 12, so it is a tap. Up at (100, 120) differs by 20, so there is no call.
                // Both axes must stay strictly under the slop, so ending exactly at the slop
                // distance is not a tap.
                if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop
                        && shadowListener != null) {
                    shadowListener.onFolderClick(this);
                }
                return true;
            default:
                // Moves and cancels are consumed as well, so the whole gesture stays with this
                // frame.
                return true;
        }
    }
}
