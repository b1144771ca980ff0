/*
 * Builds a vertical LinearLayout on the application context with an optional title and a text
 * view, ready to pass as a dialog's content. It keeps no state between calls.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;

/** Builds the plain content views of the app's dialogs. */
public class DefaultView {

    private DefaultView() {
    }

    /**
     * A padded vertical panel holding an optional bold title (left out when empty) and the given
     * text (its spans, links included, work).
     */
    public static ViewGroup getDefaultContent(String title, CharSequence content) {
        // Uses the application context rather than an activity, so colors and sizes are set in
        // code instead of coming from a theme.
        Context context = APP.getAppContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // Bold is faked on the paint, which thickens the strokes of the default typeface.
            titleView.getPaint().setFakeBoldText(true);
            titleView.setPadding(0, 0, 0, dp(context, 12));
            layout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(0xFF555555);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Adds 4dp between lines, which is 11 px at density 2.75.
        contentView.setLineSpacing(dp(context, 4), 1f);
        // Without a movement method, taps on ClickableSpans in the text would do nothing.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        layout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private static int dp(Context context, int value) {
        // Truncates like the other dp helpers: 20dp at density 2.75 is 55 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
