/*
 * A ViewGroup whose onMeasure and onLayout walk the visible children in the same order with the
 * same column counter, so both agree on where each row starts. onMeasure fixes each child's width
 * to the cell width, lets its height be natural, and adds up the row heights. onLayout then places
 * the children from those measured heights. The width taken is always the size in the width spec.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of {@link #setColumnNumber} equal-width cells, left to right;
 * a row is as tall as its tallest child. Gone children take no cell.
 */
public class CustomGridLayout extends ViewGroup {

    private int columnNumber = 1;

    public CustomGridLayout(Context context) {
        this(context, null);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnNumber(int columns) {
        // Kept at least 1, so the divisions by columnNumber never divide by zero.
        columnNumber = Math.max(1, columns);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder, so 1000 px, no padding and 3 columns give cells of
        // 333 px and leave 1 px unused at the right. max(0, …) covers padding wider than the view.
        int cell = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / columnNumber);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // UNSPECIFIED height lets each child report its natural height for the given cell
            // width.
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row ends after columnNumber visible children; gone children do not advance the
            // counter.
            if (++column == columnNumber) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the last, partly filled row. When the children fill the rows exactly, rowHeight is
        // already 0 here.
        height += rowHeight;
        // resolveSize applies the parent's height limit to the summed height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same formula as onMeasure, applied to the final width.
        int cell = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / columnNumber);
        int top = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft() + column * cell;
            // Each child is placed at the top of its row with its own measured height and is not
            // stretched to the row height. With 2 columns and heights 40, 60 and 30, the third
            // child starts at top 60.
            child.layout(left, top, left + cell, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == columnNumber) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
