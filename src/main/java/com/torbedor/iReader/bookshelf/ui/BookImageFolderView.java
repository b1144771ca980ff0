/*
 * Adds to a shelf cell a dimmed look for the pressed state and a set of static sizes shared with
 * the folder grid's drag code. Each measure writes its height into a static, so the last cell
 * measured sets the value every reader sees.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A book cell inside an open folder. It can be dimmed while pressed; its sizes are kept in statics
 * for the folder grid's drag code.
 */
public class BookImageFolderView extends BookImageView {

    /** Height of a cell. */
    public static int itemHeight = ITEM_HEIGHT;
    /** Height of a cell as last measured; -1 until measured again after a size change. */
    public static int measuredItemHeight = -1;
    /** Distance from the cell top, and to the cell bottom, of the point a drag view is held at. */
    public static int coverTopOffset = ITEM_HEIGHT / 2;
    /**
     * The two offsets split ITEM_HEIGHT so they always add back to it, even when it is odd: 457
     * gives 228 above and 229 below.
     */
    public static int coverBottomOffset = ITEM_HEIGHT - ITEM_HEIGHT / 2;

    private static final int DIM_COLOR = 0x33000000;
    private boolean dimmed;

    public BookImageFolderView(Context context) {
        super(context);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true draws the cell darkened (pressed), false normally. */
    public void setDrawableColorFilter(boolean dim) {
        // Redraws only when the state really changes, so repeated calls during a press cost
        // nothing.
        if (dimmed != dim) {
            dimmed = dim;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredItemHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dimmed) {
            // Painted after the whole cell, so the cover, the name and the edit mark are all
            // darkened.
            canvas.drawColor(DIM_COLOR);
        }
    }
}
