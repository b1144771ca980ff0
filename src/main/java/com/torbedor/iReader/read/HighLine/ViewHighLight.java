/*
 * Holds the ends of the current pick, which setPoints() supplies, and draws them each frame. It
 * draws a translucent area shaped like selected text and, when handles are on, a circle under each
 * end. A touch near an end starts a drag, and moves write straight into the shared TwoPointF, so
 * the owner's object changes too. Lifting or cancelling sends a copy of both ends, with the select
 * type as arg1. Touches that start away from the ends are not consumed, so they reach the views
 * below.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

/**
 * The layer over the page while text is being picked: it draws the two handles at the start and
 * end of the pick and the picked area between them. Dragging a handle moves that end; when the
 * finger lifts, the reader's handler gets message 2000 with the new ends (a {@link TwoPointF}).
 * The page's highlighter and core draw and hold the pick itself; this layer only shows the ends.
 */
public class ViewHighLight extends View {

    /** The reader shows the highlight popup for the picked ends. */
    static final int MSG_SELECTION_DONE = 2000;

    private final Handler handler;
    private final boolean showHandles;
    private final int pageWidth;
    private final int pageHeight;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint();
    private final float handleRadius;
    private TwoPointF points;
    private int selectType;
    /** 1 or 2 while that handle is dragged, 0 otherwise. */
    private int dragging;

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter, LayoutCore layoutCore,
                         boolean showHandles, int pageWidth, int pageHeight) {
        super(context);
        this.handler = handler;
        this.showHandles = showHandles;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        handleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        handlePaint.setColor(0xFF1E88E5);
        areaPaint.setColor(0x401E88E5);
    }

    /** The picked ends ({@code points.mPoint1} start, {@code mPoint2} end) and how it is picked (a HighLighter.SelectMode ordinal). */
    public void setPoints(TwoPointF points, int selectType) {
        this.points = points;
        this.selectType = selectType;
        invalidate();
    }

    /** A pick is shown. */
    public boolean isShowing() {
        // Needs the view to be attached and both points set; drawing and touch handling do nothing
        // otherwise.
        return getParent() != null && points != null && points.mPoint1 != null && points.mPoint2 != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isShowing()) {
            return;
        }
        PointF a = points.mPoint1;
        PointF b = points.mPoint2;
        // A pageWidth or pageHeight of 0 or less falls back to the view's own size.
        int width = pageWidth > 0 ? pageWidth : getWidth();
        // A text line's height is estimated as 2.5 handle radii, and each end point is taken as
        // the bottom of its line.
        float lineHeight = handleRadius * 2.5f;
        // Ends less than one line apart vertically count as one line: a single rectangle between
        // them, one line tall. For example, a at (100, 300), b at (400, 310) and lineHeight 50
        // give x 100..400 by y 250..310.
        if (Math.abs(b.y - a.y) < lineHeight) {
            canvas.drawRect(Math.min(a.x, b.x), Math.min(a.y, b.y) - lineHeight, Math.max(a.x, b.x),
                    Math.max(a.y, b.y), areaPaint);
        } else {
            // Across several lines the area is three parts: the top end to the right edge,
            // full-width rows in between, and the left edge to the bottom end.
            PointF top = a.y <= b.y ? a : b;
            PointF bottom = top == a ? b : a;
            canvas.drawRect(top.x, top.y - lineHeight, width, top.y, areaPaint);
            canvas.drawRect(0, top.y, width, bottom.y - lineHeight, areaPaint);
            canvas.drawRect(0, bottom.y - lineHeight, bottom.x, bottom.y, areaPaint);
        }
        if (showHandles) {
            // Each handle hangs one radius below its end, centred on the point's x.
            canvas.drawCircle(a.x, a.y + handleRadius, handleRadius, handlePaint);
            canvas.drawCircle(b.x, b.y + handleRadius, handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isShowing()) {
            return false;
        }
        // Touch coordinates are clamped to the page, so an end can't be dragged off it.
        float x = Math.max(0, Math.min(event.getX(), pageWidth > 0 ? pageWidth : getWidth()));
        float y = Math.max(0, Math.min(event.getY(), pageHeight > 0 ? pageHeight : getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When both ends are within reach, the start end wins.
                dragging = near(points.mPoint1, x, y) ? 1 : near(points.mPoint2, x, y) ? 2 : 0;
                // Returning false on a miss gives up the gesture, so later moves in it don't come
                // here.
                return dragging != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) {
                    return false;
                }
                (dragging == 1 ? points.mPoint1 : points.mPoint2).set(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 0) {
                    return false;
                }
                dragging = 0;
                // A copy is sent so that later drags don't change the points the receiver got.
                TwoPointF picked = new TwoPointF();
                picked.mPoint1 = new PointF(points.mPoint1.x, points.mPoint1.y);
                picked.mPoint2 = new PointF(points.mPoint2.x, points.mPoint2.y);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_SELECTION_DONE, selectType, 0, picked));
                }
                return true;
            default:
                // Other actions, such as a second pointer, are consumed only while a drag is on.
                return dragging != 0;
        }
    }

    private boolean near(PointF p, float x, float y) {
        // The hit area is a square reaching three radii each way from the handle centre, which is
        // one radius below the point; with an 8 px radius, a touch within 24 px counts.
        float reach = handleRadius * 3;
        return Math.abs(p.x - x) <= reach && Math.abs(p.y + handleRadius - y) <= reach;
    }
}
