/*
 * Builds its whole screen in code, with no layout resource: a dark, centred column holding a
 * title, a message that names the book when a name is given, and a button that only finishes the
 * activity. Every size goes through the private dp helper, so padding and button width scale with
 * screen density.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rest reminder the reader opens after a long time of reading: it tells the reader how long
 * the book (extra "bname", with its id in "bid") has been read and suggests a rest. The button, or
 * back, returns to the book.
 */
public class Activity_RestMinder extends Activity {

    /**
     * Public, so the screen that starts this one can put its extras under the same keys.
     */
    public static final String EXTRA_BOOK_NAME = "bname";
    public static final String EXTRA_BOOK_ID = "bid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bookName = getIntent().getStringExtra(EXTRA_BOOK_NAME);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF2F3033);
        // 32dp on every side; at density 2 that is 64 pixels.
        int pad = dp(32);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        // "休息一下吧" (take a rest)
        title.setText("\u4f11\u606f\u4e00\u4e0b\u5427");
        layout.addView(title);

        TextView message = new TextView(this);
        message.setTextColor(0xFFCCCCCC);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(16), 0, dp(32));
        // "你已经阅读《…》很久了，让眼睛休息一会儿吧" / "你已经阅读很久了，…"
        String what = TextUtils.isEmpty(bookName) ? "" : "\u300a" + bookName + "\u300b";
        message.setText("\u4f60\u5df2\u7ecf\u9605\u8bfb" + what
                + "\u5f88\u4e45\u4e86\uff0c\u8ba9\u773c\u775b\u4f11\u606f\u4e00\u4f1a\u513f\u5427");
        layout.addView(message);

        Button back = new Button(this);
        // "继续阅读" (go on reading)
        back.setText("\u7ee7\u7eed\u9605\u8bfb");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to the activity below, the book, and sets no result.
                finish();
            }
        });
        // A fixed 200dp width, with the height fitted to the text.
        layout.addView(back, new LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * Converts dp to pixels by the display density and truncates the result: dp(16) at density
     * 2.625 gives 42.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
