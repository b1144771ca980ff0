/*
 * Frame layout that builds its own centred TextView badge in code, with white 9sp text on a filled
 * rounded background, and starts hidden; setPoint is the only way to change the badge's text and
 * visibility.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A red badge with a count ("99+" above 99); hidden at 0. */
public class UIPointFrameLayout extends FrameLayout {

    private final TextView countView;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        countView.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(0xFFE8554D);
        badge.setCornerRadius(100);
        countView.setBackground(badge);
        // The 3dp horizontal padding is converted to pixels with the screen density; for example,
        // density 2.0 gives 6 px.
        int pad = (int) (3 * getResources().getDisplayMetrics().density);
        countView.setPadding(pad, 0, pad, 0);
        addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        countView.setVisibility(GONE);
    }

    public void setPoint(int count) {
        // Example: 150 shows "99+"; 0 or a negative count still sets the text but hides the badge.
        countView.setText(count > 99 ? "99+" : String.valueOf(count));
        countView.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
