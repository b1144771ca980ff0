/*
 * Centres a left compound drawable together with its text by shifting the canvas before the normal
 * TextView drawing.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text whose left drawable and text are centred together in the view. */
public class ViewCenterDrawableTV extends TextView {

    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            // Adds the drawable width, the padding and the width of the text measured as one line.
            // For example, a 40 px icon, 8 px padding and 100 px of text in a 300 px view with 10
            // px left padding give (300-148)/2-10 = 66 px of shift.
            float width = getPaint().measureText(getText().toString()) + left.getIntrinsicWidth() + getCompoundDrawablePadding();
            canvas.translate((getWidth() - width) / 2 - getPaddingLeft(), 0);
        }
        super.onDraw(canvas);
    }
}
