/*
 * Builds a plain white panel in code: an optional title, a fixed line of text and a close button.
 * The result is set in onCreate before any view exists, so every way out of the screen reports
 * that same result.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The note the reader shows as it closes a book that is read with ads (the popup switch on): the
 * book's title (extra "title") and a word that members read without ads. It only informs; it
 * grants nothing. Closing it (button or back) ends with RESULT_CANCELED, and the reader then
 * finishes.
 */
public class DefaultActivity extends Activity {

    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set first, so that no path through the screen can end with another result.
        setResult(RESULT_CANCELED);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(Color.WHITE);
        int pad = dp(24);
        layout.setPadding(pad, pad, pad, pad);

        // A missing or empty title adds no view at all, rather than a blank line.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setGravity(Gravity.CENTER);
            layout.addView(titleView);
        }
        TextView message = new TextView(this);
        // "开通会员，阅读无广告" (members read without ads)
        message.setText("\u5f00\u901a\u4f1a\u5458\uff0c\u9605\u8bfb\u65e0\u5e7f\u544a");
        message.setTextColor(0xFF666666);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(12), 0, dp(20));
        layout.addView(message);

        Button close = new Button(this);
        // "知道了" (got it)
        close.setText("\u77e5\u9053\u4e86");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish sends the result set in onCreate back to the caller.
                finish();
            }
        });
        // 180dp wide, with the height fitted to the text.
        layout.addView(close, new LinearLayout.LayoutParams(dp(180), LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Converts dp to pixels and truncates: dp(24) at density 1.5 gives 36.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
