/*
 * Text view that draws a faint dashed line below every laid-out text line, after drawing the text
 * itself.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view with a dashed line under each of its text lines. */
public class DashTextView extends TextView {
	private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DashTextView(Context context) {
		this(context, null);
	}

	public DashTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(1);
		// Dashes of 6 px followed by gaps of 4 px, with no phase shift.
		dashPaint.setPathEffect(new DashPathEffect(new float[] {6, 4}, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a layout there are no lines to underline yet.
		if (getLayout() == null) {
			return;
		}
		// Keeps the text color's RGB but replaces its alpha with 0x66, about 40% opacity.
		dashPaint.setColor(getCurrentTextColor() & 0x66FFFFFF);
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		for (int i = 0; i < getLineCount(); i++) {
			// One pixel above each line's bottom, so the 1 px stroke stays inside that line's
			// space.
			float y = getPaddingTop() + getLayout().getLineBottom(i) - 1;
			canvas.drawLine(left, y, right, y, dashPaint);
		}
	}
}
