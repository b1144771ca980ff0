/*
 * The caller sets the selection points, the menu's left offset and the side, and each setter
 * invalidates so the pointer is redrawn. dispatchDraw draws the children first, then the pointer
 * over them.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

/**
 * The middle of the text-selection menu: draws a small pointer towards the selection, on its top
 * edge when the menu is below the selection (position 1), on its bottom edge when above it
 * (position 0), none when centred (2). The pointer sits at the selection's horizontal midpoint,
 * relative to the menu's left edge on screen.
 */
public class DictHighlightLinearLayout extends LinearLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private TwoPointF twoPointF;
    private int paramsLeft;
    private int position = 2;

    public DictHighlightLinearLayout(Context context) {
        this(context, null);
    }

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xFF333333);
    }

    public void setTwoPointF(TwoPointF twoPointF) {
        this.twoPointF = twoPointF;
        invalidate();
    }

    public void setParamsLeft(int left) {
        paramsLeft = left;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Position 0, and any negative value, puts the pointer on the bottom edge; any value above
        // 1 draws nothing, as does a missing point.
        if (twoPointF == null || twoPointF.mPoint1 == null || twoPointF.mPoint2 == null || position > 1) {
            return;
        }
        int size = Util.dipToPixel(getContext(), 6);
        // Example: points at x 100 and 300 with paramsLeft 50 give x = 100 + 100 - 50 = 150 in
        // view coordinates.
        float x = twoPointF.mPoint1.x + (twoPointF.mPoint2.x - twoPointF.mPoint1.x) / 2 - paramsLeft;
        // Clamped so the base, 2*size wide, stays inside the view; a selection left of the menu
        // puts the pointer at x = size.
        x = Math.max(size, Math.min(getWidth() - size, x));
        float edge = position == 1 ? 0 : getHeight();
        float tip = position == 1 ? size : getHeight() - size;
        path.reset();
        // A triangle with its apex on the edge and its base size pixels (6 dp) inside the view.
        path.moveTo(x - size, tip);
        path.lineTo(x, edge);
        path.lineTo(x + size, tip);
        path.close();
        canvas.drawPath(path, paint);
    }
}
