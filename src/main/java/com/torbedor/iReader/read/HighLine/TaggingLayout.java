/*
 * Draws its own background: onDraw paints a rounded box and a triangle in the paint colour, and
 * the children are drawn over them. The side the triangle is on decides where room is reserved. So
 * every padding change goes through applyPadding(), which adds triangleHeight at the bottom when
 * the triangle points down and at the top otherwise. For the same reason setTriangle() reapplies
 * the padding before it redraws.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.LinearLayout;

/**
 * The bubble a note or footnote pops up in: a rounded dark box with a small triangle that points
 * at the text, below the box (pointing down) or above it. The padding given is inside the box;
 * room for the triangle is added on its side.
 */
public class TaggingLayout extends LinearLayout {

    private static final int BUBBLE_COLOR = 0xEE333333;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final int triangleWidth;
    private final int triangleHeight;
    private final float radius;
    private int triangleX;
    private boolean triangleDown = true;
    private int bubbleColor = BUBBLE_COLOR;
    /** The padding inside the box: left, top, right, bottom. */
    private final int[] inner = new int[4];

    public TaggingLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // A LinearLayout skips onDraw by default; without this call the bubble would never be
        // painted.
        setWillNotDraw(false);
        triangleWidth = dp(context, 16);
        triangleHeight = dp(context, 8);
        radius = dp(context, 6);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bubbleColor);
        // Runs once the triangle sizes are known, so the first padding already reserves
        // triangleHeight at the bottom (triangleDown starts out true).
        applyPadding();
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public int getTriangleHeight() {
        return triangleHeight;
    }

    public int getTriangleWidth() {
        return triangleWidth;
    }

    /**
     * The triangle's left edge at {@code x} in this layout; {@code down}: it hangs below the box
     * (the box is above the text), else it stands on top of it.
     */
    public void setTriangle(int x, boolean down) {
        triangleX = x;
        triangleDown = down;
        applyPadding();
        invalidate();
    }

    /** The padding inside the box; the triangle's height is added on its side. */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Fields are not yet initialised while the superclass constructor runs, so a call from
        // there finds inner null and is passed on unchanged.
        if (inner == null) {
            // still in the super constructor
            super.setPadding(left, top, right, bottom);
            return;
        }
        // Stored so that a later triangle change can reapply the same inner padding.
        inner[0] = left;
        inner[1] = top;
        inner[2] = right;
        inner[3] = bottom;
        applyPadding();
    }

    private void applyPadding() {
        // Example: an inner padding of 10 on every side with triangleHeight 8 pointing down gives
        // view padding of 10, 10, 10, 18.
        super.setPadding(inner[0], inner[1] + (triangleDown ? 0 : triangleHeight), inner[2],
                inner[3] + (triangleDown ? triangleHeight : 0));
    }

    /** The colour behind the bubble (the bubble itself stays dark). */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (color != Color.TRANSPARENT && Color.alpha(color) == 0xFF) {
            bubbleColor = color;
            paint.setColor(bubbleColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The box fills the view except for the triangleHeight strip on the triangle's side.
        float top = triangleDown ? 0 : triangleHeight;
        float bottom = triangleDown ? h - triangleHeight : h;
        box.set(0, top, w, bottom);
        canvas.drawRoundRect(box, radius, radius, paint);
        // Clamps the triangle's left edge between radius and w - triangleWidth - radius, keeping
        // it off the rounded corners when the box is wide enough; for example w 200, triangleWidth
        // 16, radius 6 and triangleX 190 give x = 178.
        float x = Math.max(radius, Math.min(triangleX, w - triangleWidth - radius));
        path.reset();
        if (triangleDown) {
            path.moveTo(x, bottom);
            path.lineTo(x + triangleWidth, bottom);
            path.lineTo(x + triangleWidth / 2f, h);
        } else {
            path.moveTo(x, top);
            path.lineTo(x + triangleWidth, top);
            path.lineTo(x + triangleWidth / 2f, 0);
        }
        path.close();
        canvas.drawPath(path, paint);
        // Children are drawn afterwards in dispatchDraw, so they sit on top of the bubble.
        super.onDraw(canvas);
    }
}
