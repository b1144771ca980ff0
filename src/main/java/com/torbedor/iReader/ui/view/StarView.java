/*
 * View that draws five stars in a row, each lit or grey, from a score scaled to the range 0 to 5.
 * setScore computes the filled amount and redraws. onDraw sizes each star to fit both the height
 * and a fifth of the width, then builds its path with buildStar.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A row of five stars filled in proportion to a score out of a maximum. */
public class StarView extends View {
	private static final int STARS = 5;
	private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path star = new Path();
	private float filled;

	public StarView(Context context) {
		this(context, null);
	}

	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		on.setColor(0xFFFFB400);
		off.setColor(0xFFDDDDDD);
	}

	/** Shows {@code score} of {@code max} as filled stars (e.g. 3 of 5 fills three). */
	public void setScore(float max, float score) {
		// A max of 0 or less shows no stars; for example, a score of 7 out of 10 gives 3.5, which
		// onDraw rounds to four lit stars.
		filled = max <= 0 ? 0 : Math.max(0, Math.min(STARS, score * STARS / max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each star takes a square cell no wider than a fifth of the width and no taller than the
		// view.
		float size = Math.min(getHeight(), getWidth() / (float) STARS);
		for (int i = 0; i < STARS; i++) {
			buildStar(i * size + size / 2, getHeight() / 2f, size / 2);
			canvas.drawPath(star, i < Math.round(filled) ? on : off);
		}
	}

	private void buildStar(float cx, float cy, float r) {
		star.reset();
		// Ten points, every 36° starting straight up, alternate between the outer radius and an
		// inner radius at 45% of it.
		for (int k = 0; k < 10; k++) {
			double a = Math.PI / 2 + k * Math.PI / 5;
			float rr = k % 2 == 0 ? r : r * 0.45f;
			float x = cx + (float) (rr * Math.cos(a));
			// y is subtracted because screen y grows downward, which keeps the first point at the
			// top.
			float y = cy - (float) (rr * Math.sin(a));
			if (k == 0) {
				star.moveTo(x, y);
			} else {
				star.lineTo(x, y);
			}
		}
		star.close();
	}
}
