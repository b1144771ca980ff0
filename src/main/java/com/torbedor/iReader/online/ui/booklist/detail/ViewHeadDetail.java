/*
 * Draws the list header in onDraw. The slot-4 drawable is stretched over the whole view, and then
 * bookCount cover slots of equal size are centred in a row below the status bar. Tags are only
 * stored for callers to read back; nothing here uses them. setDrawable does not redraw, while
 * clearDrawables and setBookCount call invalidate themselves.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * The header of a book list: up to four covers side by side (slots 0..3) over a blurred
 * background (slot 4). Each slot keeps a tag (the path of the image it waits for).
 */
public class ViewHeadDetail extends View {

    /** The header's height in pixels, without the status bar. */
    public float headHeight;
    private final Drawable[] drawables = new Drawable[5];
    private final String[] tags = new String[5];
    private int bookCount = 4;
    private int statusBarHeight;

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        headHeight = Util.dipToPixel(context, 200);
    }

    public void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }

    public void clearDrawables() {
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = null;
        }
        bookCount = 4;
        invalidate();
    }

    /** How many cover slots are laid out (1..4). */
    public void setBookCount(int count) {
        // Clamps the count to 1..4, so the layout below always has at least one slot and never
        // treats slot 4 as a cover. For example, 0 gives 1 and 7 gives 4.
        bookCount = Math.max(1, Math.min(4, count));
        invalidate();
    }

    public void setDrawableTag(int index, String tag) {
        tags[index] = tag;
    }

    public String getDrawableTag(int index) {
        return tags[index];
    }

    /**
     * Indexes 0..3 are covers and 4 is the background; an index outside 0..4 throws. No redraw
     * follows.
     */
    public void setDrawable(int index, Drawable drawable) {
        drawables[index] = drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawables[4] != null) {
            drawables[4].setBounds(0, 0, getWidth(), getHeight());
            drawables[4].draw(canvas);
        }
        // Covers start a fifth of the height below the status bar and end an eighth of the height
        // above the bottom. Their width is 3/4 of their height, and the gaps are a sixth of a
        // cover width. For example, with height 600 and status bar 60: top is 180, a cover is 258
        // by 345, and the gap is 43.
        int top = statusBarHeight + getHeight() / 5;
        int coverHeight = getHeight() - top - getHeight() / 8;
        int coverWidth = coverHeight * 3 / 4;
        int gap = coverWidth / 6;
        // Centres the row. For example, with a width of 1080, four covers of 258 and gaps of 43
        // give left = (1080-1032-129)/2 = -40, so the row starts off screen.
        int left = (getWidth() - bookCount * coverWidth - (bookCount - 1) * gap) / 2;
        for (int i = 0; i < bookCount; i++) {
            // Empty slots keep their place, so a missing cover leaves a gap instead of shifting
            // the others.
            if (drawables[i] != null) {
                int x = left + i * (coverWidth + gap);
                drawables[i].setBounds(x, top, x + coverWidth, top + coverHeight);
                drawables[i].draw(canvas);
            }
        }
    }
}
