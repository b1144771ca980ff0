/*
 * Image view that center-crops its picture and clips it to a rectangle with 4 dp rounded corners,
 * rebuilding the clip path on every draw from the current size.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view whose picture is clipped to a rounded rectangle. */
public class MultiShapeView extends ImageView {
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public MultiShapeView(Context context) {
		this(context, null);
	}

	public MultiShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 4 dp in pixels, for example 12 px at density 3.
		float radius = 4 * getResources().getDisplayMetrics().density;
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		// Saving and restoring limits the clip to the image drawing, so nothing drawn afterwards
		// is clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
