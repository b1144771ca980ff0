/*
 * Draws a centered row of dots that marks the current banner page. Callers set the count and
 * current index, and each change triggers a redraw on or off the main thread. onDraw lays out
 * equal circles from the view's width and height. The selected dot uses the selected color, and in
 * STYLE_DEFAULT it is filled while the others are outlined.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

public class BannerIndicatorView extends View {
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_STROKE = 1;
    private boolean visible;
    private int count;
    private int selectedColor;
    private int normalColor;
    private int dotSpacing;
    private int dotRadius;
    /**
     * Vertical center of the dots; it stays 0 until onSizeChanged first runs.
     */
    private int centerY;
    private Paint paint;
    /**
     * Starts at -1 so nothing is drawn until an index is set, and so that the first
     * setCurrentIndex(0) counts as a change.
     */
    private int currentIndex = -1;
    private int style;

    public BannerIndicatorView(Context context) {
        this(context, null);
    }

    public BannerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by styleable index; both colors share one default, and the radius
        // and gap default to dipToPixel2 of 2 and 7.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BannerIndicatorView, defStyleAttr, 0);
        visible = ta.getBoolean(1, true);
        selectedColor = ta.getColor(3, 0xFF999999);
        normalColor = ta.getColor(2, 0xFF999999);
        dotRadius = ta.getDimensionPixelSize(5, Util.dipToPixel2(context, 2));
        dotSpacing = ta.getDimensionPixelSize(4, Util.dipToPixel2(context, 7));
        count = ta.getInt(0, 0);
        ta.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setColor(normalColor);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setCount(int count, int currentIndex) {
        // Negative counts are ignored, and an unchanged count skips the redraw, but the index is
        // still applied.
        if (count >= 0 && count != this.count) {
            this.count = count;
            redraw();
        }
        setCurrentIndex(currentIndex);
    }

    public void setCurrentIndex(int currentIndex) {
        if (this.currentIndex != currentIndex) {
            this.currentIndex = currentIndex;
            // Redraws only when there is more than one dot.
            visible = count > 1 && this.currentIndex <= count;
            if (visible) {
                redraw();
            }
        }
    }

    /** invalidate works only on the main thread, so other threads post the redraw instead. */
    private void redraw() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 1 || currentIndex < 0) {
            // 数量为1 或者 索引类越界 不绘制
            return;
        }
        drawIndicators(canvas);
    }

    private void drawIndicators(Canvas canvas) {
        // Example: 3 dots of radius 4 px with 14 px gaps give 3*8 + 2*14 = 52 px; in a 200 px wide
        // view startX is 100 - 26 = 74, so the centers fall at 78, 96 and 114.
        int totalWidth = count * dotRadius * 2 + (count - 1) * dotSpacing;
        int startX = getWidth() / 2 - totalWidth / 2;
        for (int i = 0; i < count; i++) {
            // In STYLE_STROKE the paint keeps whatever style it last had.
            if (style == STYLE_DEFAULT) {
                if (i == currentIndex) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
            paint.setColor(i == currentIndex ? selectedColor : normalColor);
            int cx = startX + i * (dotSpacing + 2 * dotRadius) + dotRadius;
            canvas.drawCircle(cx, centerY, dotRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerY = getHeight() / 2;
    }
}
