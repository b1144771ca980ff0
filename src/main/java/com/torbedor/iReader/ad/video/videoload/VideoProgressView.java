/*
 * Draws a pill-shaped progress bar like HorizontalProgressView, but with no insets and a different
 * background color. The drawable starts at the left edge and fills the full height. Only its right
 * edge follows the fraction, which setProgress clamps before triggering a redraw.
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

public class VideoProgressView extends View {

    private Drawable progressDrawable;
    private Rect drawBounds;
    private RectF viewRect;
    /**
     * Rebuilt in onSizeChanged and reused on every draw.
     */
    private Path clipPath;

    private float progress = 0f;

    public VideoProgressView(Context context) {
        super(context);
        init();
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The half-height radius makes both ends semicircular.
        clipPath.addRoundRect(viewRect, getHeight() / 2, getHeight() / 2, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipPath, Region.Op.INTERSECT);
        canvas.drawColor(Color.parseColor("#F2F2F2"));

        // The fill stops 3dp short of the right edge. For example, with width 300 px and 3dp = 9
        // px, 0.5 gives right = 145 and 1.0 gives 291. At 0 the drawable's bounds are empty.
        int right = (int) (progress * (getWidth() - Util.dipToPixel2(3)));
        drawBounds.set(0, 0, right, getHeight());
        progressDrawable.setBounds(drawBounds);
        progressDrawable.draw(canvas);
    }

    public void setProgress(float progress) {
        // Clamping keeps the right edge between 0 and the full-progress position.
        this.progress = Math.max(Math.min(progress, 1), 0);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

}
