/*
 * Draws a circular progress ring: a faint full-circle track, a colored arc that starts at the top
 * and grows clockwise, and the percentage as centered text. Progress is a fraction where 1 fills
 * the ring. setProgress records a target and the displayed value to animate from, then requests a
 * redraw. Each onDraw measures how far through the animation time it is, moves the displayed value
 * toward the target, reports it to the listener and invalidates again until the animation
 * completes. The thread that constructed the view is recorded so that redraw requests from other
 * threads go through postInvalidate.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import fb.ColorUtil;

public class SmoothProgressArc extends View {

    private StringBuilder textBuilder = new StringBuilder(4);
    private Paint textPaint;
    private long animDuration;
    private long animStartTime;
    /**
     * Thread that constructed the view. refresh compares it with the calling thread to choose
     * between invalidate and postInvalidate.
     */
    private int threadId;
    private RectF arcRect;
    private float startAngle;
    private float sweepAngle;
    private boolean useCenter = false;
    private Paint backgroundPaint;
    private int progressColor;
    private float targetProgress;
    private float startProgress;
    /**
     * Value actually drawn. It lags targetProgress during an animation and becomes the starting
     * point of the next one.
     */
    private float displayProgress;
    private Paint progressPaint;
    private Interpolator interpolator;
    private ProgressListener progressListener;

    private static final int START_ANGLE = -90;
    private static final float FULL_ANGLE = 360;
    private int strokeWidth;
    /**
     * Sentinel for animStartTime meaning the next drawn frame should take its own time as the
     * start.
     */
    public static final int NONE = -1;

    public SmoothProgressArc(Context context) {
        super(context);
        init(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        threadId = Process.myTid();
        strokeWidth = Util.dipToPixel2(context, 3);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ColorUtil.withAlpha(context.getResources().getColor(R.color.color_common_text_primary), 0.1f));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        textPaint.setTextSize(Util.dipToPixel2(APP.getAppContext(), 13));
        textPaint.setTextAlign(Paint.Align.CENTER);

        useCenter = false;
        startAngle = START_ANGLE;

        arcRect = new RectF();
        interpolator = new DecelerateInterpolator(2);
    }

    /**
     * 设置进度事件监听器  ProgressListener
     */
    public void setProgressChangeListener(ProgressListener l) {
        progressListener = l;
    }

    /**
     * 设置显示的插补器
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * 设置进度颜色
     */
    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
    }

    /**
     * 设置进度
     */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    /**
     * 设置进度
     * @param forced  true: 从当前进度动画过渡到 progress / false: 直接显示 progress
     */
    public void setProgress(float progress, boolean forced) {
        // A target of 0 snaps the display to 0 at once instead of animating backwards. Otherwise
        // the new animation starts from whatever is on screen now, so a call made mid-animation
        // continues smoothly from the current value.
        this.targetProgress = progress;
        if (targetProgress == 0) {
            displayProgress = 0;
        }
        startProgress = displayProgress;
        // The start time is stamped in drawProgress, not here, so the animation clock begins on
        // the first frame actually drawn.
        animStartTime = NONE;
        if (forced) {
            animDuration = computeDuration();
        } else {
            animDuration = 0;
        }
        refresh();
    }

    /**
     * Picks the animation length in ms from the displayed value. From 0, a target below 1 crawls
     * over 12000 ms while a target of 1 or more takes 50 ms. Otherwise it takes 20 ms at 0.95 or
     * more, 80 ms from 0.8, and 100 ms below that, e.g. displayed 0.5 moving to 0.7 takes 100 ms.
     */
    private int computeDuration() {
        if (displayProgress == 0) {
            return targetProgress < 1 ? 12000 : 50;
        } else {
            if (displayProgress >= 0.95) {
                return 20;
            } else {
                if (displayProgress >= 0.8) {
                    return 80;
                } else {
                    return 100;
                }
            }
        }
    }

    /**
     * Returns the target, not the value currently drawn during an animation.
     */
    public float getProgress() {
        return targetProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arcRect.set(0, 0, getWidth(), getHeight());
        // Insets the rectangle by half the stroke width so the stroke, which is centered on the
        // arc path, stays inside the view bounds.
        arcRect.inset(strokeWidth / 2f, strokeWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    protected void drawProgress(Canvas canvas) {
        long curTime = SystemClock.uptimeMillis();

        float trans = 1;

        // With zero duration trans stays 1, so the target is drawn at once.
        if (animDuration != 0) {
            if (animStartTime == NONE) {
                animStartTime = curTime;
            }
            // The first frame after setProgress sees an elapsed time of 0 and draws the start
            // value.
            if (curTime - animStartTime <= 0) {
                trans = 0;
            } else if (curTime - animStartTime < animDuration) {
                trans = (curTime - animStartTime) / (float) animDuration;
            } else {
                trans = 1;
            }
        }

        // Redrawing stops only when the interpolated value equals 1. A replacement interpolator
        // must therefore map 1 to exactly 1, as the default decelerate interpolator does.
        trans = interpolator.getInterpolation(trans);

        canvas.drawArc(arcRect, startAngle, FULL_ANGLE, useCenter, backgroundPaint);

        // E.g. start 0.25, target 0.75 and interpolated 0.5 give a display of 0.5, a 180-degree
        // sweep and the text "50%". The int cast truncates, so 0.456 shows "45%".
        displayProgress = startProgress + (targetProgress - startProgress) * trans;
        sweepAngle = displayProgress * FULL_ANGLE;

        canvas.drawArc(arcRect, startAngle, sweepAngle, useCenter, progressPaint);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.bottom - metrics.top;
        // Centers the font's top-to-bottom box vertically. With height 100, top -12 and bottom 3,
        // the box is 15 high and the baseline lands at 54.5, so the text spans 42.5 to 57.5.
        float baseY = getHeight() - (getHeight() - textHeight) / 2f - metrics.bottom;
        // The builder is cleared and reused on every frame.
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append((int)(displayProgress * 100)).append("%");
        canvas.drawText(textBuilder.toString(), getWidth() / 2, baseY, textPaint);

        // The listener hears every drawn frame, including repeated values after the animation has
        // finished whenever the view is drawn again.
        notifyProgress(displayProgress);

        if (trans != 1) {
            invalidate();
        }
    }

    private void notifyProgress(float progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    // 非创建线程调用时需用 postInvalidate
    private void refresh() {
        if (threadId != Process.myTid()) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
