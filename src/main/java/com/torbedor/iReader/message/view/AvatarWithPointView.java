/*
 * An ImageView that can draw a dot over its picture; setPointVisible turns the dot on or off and
 * redraws only when the state actually changes.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;

/**
 * Round-row avatar with an optional red point at its top right corner (unread messages).
 */
public class AvatarWithPointView extends ImageView {

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pointRadius;
    private boolean pointVisible;

    public AvatarWithPointView(Context context) {
        super(context);
        pointPaint.setColor(0xFFE8554D);
        pointRadius = Util.dipToPixel(context, 4);
    }

    public void setPointVisible(boolean visible) {
        if (pointVisible != visible) {
            pointVisible = visible;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointVisible) {
            // Drawn after super.onDraw so the dot lies on top of the image; centring it at (width
            // − r, r) makes the circle touch the top and right edges, where r is 4dp.
            canvas.drawCircle(getWidth() - pointRadius, pointRadius, pointRadius, pointPaint);
        }
    }
}
