/*
 * Draws the check box in onDraw from a single int state. setCheckStatus stores the state and
 * invalidates the view, so the new look appears on the next draw. One Paint is shared by every
 * shape, so each branch sets its own style and colour before it draws.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * A round check box with three states: 0 unchecked (grey ring), 1 checked (filled with a tick),
 * 2 partly checked (filled with a dash).
 */
public class ThreeStateCheckBox extends View {
    private static final int COLOR_ON = 0xFFE8554D;
    private static final int COLOR_OFF = 0xFFBBBBBB;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int checkStatus;

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(Util.dipToPixel(context, 1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCheckStatus(int status) {
        checkStatus = status;
        invalidate();
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 20dp square, but resolveSize lets an exact or smaller size from the parent
        // win.
        int size = Util.dipToPixel(getContext(), 20);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke width so the stroke, which straddles the circle's edge, is not
        // clipped; e.g. a 60px view with a 3px stroke gives r = 30 - 3 = 27.
        float r = Math.min(cx, cy) - paint.getStrokeWidth();
        if (checkStatus == 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(COLOR_OFF);
            canvas.drawCircle(cx, cy, r, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_ON);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        if (checkStatus == 1) {
            canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, paint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.45f, cy - r * 0.3f, paint);
        } else {
            canvas.drawLine(cx - r * 0.45f, cy, cx + r * 0.45f, cy, paint);
        }
    }
}
