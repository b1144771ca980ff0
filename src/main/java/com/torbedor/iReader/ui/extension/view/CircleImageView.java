/*
 * Clips the normal ImageView drawing to the largest circle that fits inside the padding, so any
 * drawable and any scale type come out round.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image shown in a circle (an avatar). */
public class CircleImageView extends ImageView {

    private final Path clip = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The centre is the middle of the padded area and the radius is half its shorter side. For
        // example, a 120×80 content area gives a circle of radius 40 centred in it.
        clip.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // The ImageView draws while the clip is active, and restore removes the clip afterwards.
        super.onDraw(canvas);
        canvas.restore();
    }
}
