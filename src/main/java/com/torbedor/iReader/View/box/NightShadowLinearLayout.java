/*
 * Dims a linear layout in night mode with a rounded shadow. init readies the paint, setRxRy stores
 * the corner radii and asks for a redraw, and dispatchDraw paints the shadow over the children. It
 * uses the same night check as NightShadowBookBrowserFrameLayout.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout that, in night mode, lays a translucent dark shadow over itself. The shadow
 * follows the rounded corners set with {@link #setRxRy(int, int)} (the radii of the layout's
 * rounded background), so it does not spill over the corners.
 */
public class NightShadowLinearLayout extends LinearLayout {

    private static final int NIGHT_SHADOW_COLOR = Color.argb(0x66, 0, 0, 0);

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shadowRect = new RectF();
    private int rx;
    private int ry;

    public NightShadowLinearLayout(Context context) {
        super(context);
        init();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        shadowPaint.setColor(NIGHT_SHADOW_COLOR);
        // Clears the flag that lets a layout with no background skip drawing itself.
        setWillNotDraw(false);
    }

    /** Sets the corner radii (in pixels) of the night shadow. */
    public void setRxRy(int rx, int ry) {
        this.rx = rx;
        this.ry = ry;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (NightShadowBookBrowserFrameLayout.isNight()) {
            shadowRect.set(0, 0, getWidth(), getHeight());
            // Covers the full bounds after the children, reusing one rect on every draw. With
            // radii 0 the corners are square; e.g. setRxRy(16, 16) on a 200 by 100 layout rounds
            // each corner by 16 px.
            canvas.drawRoundRect(shadowRect, rx, ry, shadowPaint);
        }
    }
}
