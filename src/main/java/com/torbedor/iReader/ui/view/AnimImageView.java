/*
 * Image view whose measured height is derived from its measured width and a height-to-width ratio.
 * setHWRatio stores the ratio and asks for a new layout; onMeasure first lets ImageView measure,
 * then replaces only the height when the ratio is positive.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height follows its width by a fixed ratio (see {@link #setHWRatio}).
 */
public class AnimImageView extends ImageView {

    private float hwRatio;

    public AnimImageView(Context context) {
        this(context, null);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Height / width; 0 or less lets the layout decide the height. */
    public void setHWRatio(float ratio) {
        hwRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (hwRatio > 0) {
            int width = getMeasuredWidth();
            // The width keeps the parent's measurement; for example, 300 px wide with ratio 1.4
            // gives 420 px tall.
            setMeasuredDimension(width, Math.round(width * hwRatio));
        }
    }
}
