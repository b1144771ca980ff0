/*
 * A TextView that, after its text, paints a circle near its right edge. The circle is filled in a
 * fixed colour when the view's Integer tag matches the last mode passed to setSortMode, and
 * otherwise outlined in the current text colour. setSortMode only records the match and redraws.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An option of the shelf's sort menu. Its tag is the sort mode it stands for; when that is the
 * current mode ({@link #setSortMode(int)}), a filled circle is drawn at its right end, otherwise
 * an empty one.
 */
public class BSCircleTagTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public BSCircleTagTextView(Context context) {
        this(context, null);
    }

    public BSCircleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width only affects the outlined, unchecked circle.
        paint.setStrokeWidth(dp(1.5f));
    }

    /** Checks this option when its tag (an Integer) equals {@code sortMode}. */
    public void setSortMode(int sortMode) {
        Object tag = getTag();
        // A missing or non-Integer tag never matches, so that option stays unchecked.
        checked = tag instanceof Integer && (Integer) tag == sortMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dp(6);
        // The circle's right edge sits 2 dp inside the right padding. Width 300 px, padding 30 px
        // and density 2 give cx = 300 - 30 - 12 - 4 = 254.
        float cx = getWidth() - getPaddingRight() - radius - dp(2);
        float cy = getHeight() / 2f;
        // The colour is read on every draw, so the outline follows text colour changes.
        paint.setColor(checked ? 0xFFE8554D : getCurrentTextColor());
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
