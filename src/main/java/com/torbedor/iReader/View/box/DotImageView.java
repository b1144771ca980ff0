/*
 * Draws the image first, then a filled anti-aliased circle on top, centred, with radius a quarter
 * of the smaller side.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A small round dot in the view's centre, drawn in the given colour. */
public class DotImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DotImageView(Context context) {
		this(context, null);
	}

	public DotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF888888);
	}

	public void setDotColor(int color) {
		paint.setColor(color);
		// invalidate makes the view redraw with the new colour.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a 40 by 24 view gets radius 6, a 12-pixel dot centred at (20, 12).
		float r = Math.min(getWidth(), getHeight()) / 4f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
	}
}
