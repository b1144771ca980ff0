/*
 * Frame layout that slides its last child vertically to collapse or expand it, with a 200 ms
 * animation. It remembers the requested offset, so isExpanded answers from that value even while
 * an animation is still running.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The book store's main frame. Its first child is the content (the channel pager) and its last
 * child the header (search bar and channel strip) drawn over it. {@link #setOffset(int)} slides
 * the header up by that many pixels (collapsed) or back to 0 (expanded); the part moved into the
 * top padding is clipped.
 */
public class LibraryFrameLayout extends FrameLayout {

    private static final long ANIMATION_DURATION = 200;

    private int offset;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True while the header is not moved up. */
    public boolean isExpanded() {
        return offset == 0;
    }

    /** Animates the header to {@code offset} pixels above its place; 0 shows it whole. */
    public void setOffset(int offset) {
        // With fewer than two children there is no header apart from the content, so only the
        // value is kept; an unchanged offset needs no animation.
        if (this.offset == offset || getChildCount() < 2) {
            this.offset = offset;
            return;
        }
        this.offset = offset;
        View header = getChildAt(getChildCount() - 1);
        // Cancelling first lets a new call take over from a running animation, starting from
        // wherever the header currently is.
        header.animate().cancel();
        // A negative translation moves the header up; for example, offset 120 slides it up 120 px,
        // and 0 brings it back.
        header.animate().translationY(-offset).setDuration(ANIMATION_DURATION).start();
    }
}
