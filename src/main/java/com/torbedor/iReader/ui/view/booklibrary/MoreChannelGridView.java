/*
 * A GridView that takes its columns and spacing from GridLayoutDimens. It reports the full height
 * of all its rows, so a surrounding scroll view does the scrolling.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A 4-column grid of channels that does not scroll itself: it is as tall as all its rows, so it
 * can sit in a scroll view.
 */
public class MoreChannelGridView extends GridView {

    public MoreChannelGridView(Context context) {
        this(context, null);
    }

    public MoreChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(GridLayoutDimens.COLUMNS);
        setHorizontalSpacing(GridLayoutDimens.horizontalSpacing);
        setVerticalSpacing(GridLayoutDimens.verticalSpacing);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setPadding(0, 0, 0, 0);
        // Pressed or selected cells get no highlight drawable.
        setSelector(android.R.color.transparent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size makes GridView measure every row and report their total height
        // rather than a scrollable window. The shift by 2 keeps the size clear of the two top
        // bits, which a MeasureSpec keeps for the mode.
        int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeight);
    }
}
