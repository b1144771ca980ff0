/*
 * Draws a download button as a rounded rectangle with the TextView's own text on top. The left
 * part, up to progress percent of the width, is filled with a darker color and the rest with a
 * lighter one. onSizeChanged rebuilds the bounds and the rounded clip outline from the measured
 * size. onDraw clips to that outline, then paints both fills, the text and, while pressed, a
 * translucent dark overlay. setProgress and setPressed only store state and request a redraw.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

public class UIDownloadStatusTextView extends TextView {


    /**
     * Rounded outline rebuilt in onSizeChanged; onDraw clips every layer to it so the square fills
     * get rounded corners.
     */
    private Path clipPath;
    private Paint fillPaint;
    private Paint progressPaint;
    private RectF bounds;
    private int cornerRadius;
    private int remainderColor;
    private int progressColor;

    private boolean pressed;

    //下载进度[0 - 100]
    private int progress;

    public UIDownloadStatusTextView(Context context) {
        this(context, null);
    }

    public UIDownloadStatusTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIDownloadStatusTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        clipPath = new Path();
        bounds = new RectF();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        Resources resources = context.getResources();
        cornerRadius = Util.dipToPixel(resources, 4);
        remainderColor = resources.getColor(R.color.color_E8544D);
        progressColor = resources.getColor(R.color.color_B9433D);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate can be called from a non-UI thread, and the bar is redrawn on a later
        // frame.
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // Bounds start at the origin, so the draw methods use width and height directly as the
        // right and bottom edges.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping first keeps the fills, the text and the overlay inside the rounded corners.
        canvas.clipPath(clipPath, Region.Op.INTERSECT);

        drawRemainder(canvas);
        drawProgress(canvas);
        // Text is drawn after both fills so it appears above the bar.
        super.onDraw(canvas);

        if (pressed) {
            drawPressedOverlay(canvas);
        }
    }

    private void drawRemainder(Canvas canvas) {
        // The color is set on every draw because drawPressedOverlay leaves fillPaint set to
        // translucent black.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(remainderColor);
        // The remainder runs from the split x to the right edge: with width 200 and progress 25
        // the split is 200 * 25 / 100f = 50, so 50 to 200 gets remainderColor and drawProgress
        // fills 0 to 50.
        canvas.drawRect((bounds.width() * progress / 100f), bounds.top, bounds.width(), bounds.height(), fillPaint);
    }

    private void drawProgress(Canvas canvas) {
        progressPaint.setColor(progressColor);
        canvas.drawRect(bounds.left, bounds.top, (bounds.width() * progress / 100f), bounds.height(), progressPaint);
    }

    private void drawPressedOverlay(Canvas canvas) {
        // Black at alpha 30 of 255 over the whole bounds slightly darkens the bar while it is
        // pressed.
        fillPaint.setARGB(30, 0, 0, 0);
        canvas.drawRect(bounds, fillPaint);
    }
}
