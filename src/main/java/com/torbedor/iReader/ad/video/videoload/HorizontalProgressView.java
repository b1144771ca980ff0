/*
 * Draws a pill-shaped progress bar. onSizeChanged rebuilds a rounded clip path whose corner radius
 * is half the height. onDraw clips to that path, fills a fixed background color, then stretches a
 * drawable from a left inset to a right edge computed from the stored fraction. setProgress clamps
 * the fraction to 0..1 and invalidates the view, so callers may pass any float.
 */
package com.torbedor.iReader.ad.video.videoload;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

public class HorizontalProgressView extends View {

    private Drawable progressDrawable;
    private Rect drawBounds;
    private RectF viewRect;
    /**
     * Rebuilt only in onSizeChanged and reused by every onDraw, so drawing creates no new path or
     * rectangles.
     */
    private Path clipPath;

    /**
     * Fraction of the track that is filled; setProgress keeps it in 0..1.
     */
    private float progress = 0f;

    public HorizontalProgressView(Context context) {
        super(context);
        init();
    }

    public HorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        progressDrawable = getContext().getResources().getDrawable(R.drawable.bg_progress_bar_progress);
        drawBounds = new Rect();
        viewRect = new RectF();
        clipPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        clipPath.reset();
        viewRect.set(0, 0, getWidth(), getHeight());
        // The integer half-height radius makes both ends semicircular; for example, a 15 px tall
        // bar gets a radius of 7.
        clipPath.addRoundRect(viewRect, getHeight() / 2, getHeight() / 2, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipPath, Region.Op.INTERSECT);
        canvas.drawColor(Color.parseColor("#FFF1EE"));

        // The drawable starts 3dp from the left and sits 2dp from top and bottom. The right edge
        // scales the width minus six left insets: with width 300 px and 3dp = 9 px, half progress
        // gives 0.5*(300-54)+9 = 132, and full progress gives 255, which leaves a gap at the right
        // end.
        int leftPadding = Util.dipToPixel2(3);
        int rightPadding = Util.dipToPixel2(2);

        //进度最右侧不贴边
        int right = (int) (progress * (getWidth() - leftPadding * 6) + leftPadding);

        int bottom = getHeight() - rightPadding;
        drawBounds.set(leftPadding, rightPadding, right, bottom);
        progressDrawable.setBounds(drawBounds);
        progressDrawable.draw(canvas);
    }

    public void setProgress(float progress) {
        // Clamping keeps the right edge between the start inset and the full-progress position.
        this.progress = Math.max(Math.min(progress, 1), 0);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

}
