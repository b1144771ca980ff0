/*
 * Lays out the dialog entirely in code: a rounded white panel with padding, a title 260dp wide,
 * and two full-width rounded options 44dp tall and 10dp apart. Each option's click handler carries
 * its own type constant. Picking an option only calls the listener; the view closes nothing
 * itself. With a null listener the options do nothing.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The content of the "how to listen" dialog: the reader picks machine reading aloud (TTS,
 * {@link #TYPE_TTS}) or a human narration of the book ({@link #TYPE_REAL_VOICE}). The choice goes to
 * the {@link ReadTypeListener}.
 */
public class ReadTypeDialogView extends LinearLayout {

    /**
     * Passed unchanged to onTypeSelected by the matching option.
     */
    public static final int TYPE_TTS = 1;
    public static final int TYPE_REAL_VOICE = 2;

    /** Told which way of listening was picked. */
    public interface ReadTypeListener {
        void onTypeSelected(int type);
    }

    private final ReadTypeListener listener;

    public ReadTypeDialogView(Context context, ReadTypeListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        setBackground(background);
        int pad = dp(20);
        setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        // "选择朗读方式" (choose how to listen)
        title.setText("\u9009\u62e9\u6717\u8bfb\u65b9\u5f0f");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(12));
        // A fixed 260dp width; the options below match the panel's width instead.
        addView(title, new LayoutParams(dp(260), LayoutParams.WRAP_CONTENT));

        // "语音朗读" (TTS) and "真人朗读" (human narration)
        addOption("\u8bed\u97f3\u6717\u8bfb", TYPE_TTS);
        addOption("\u771f\u4eba\u6717\u8bfb", TYPE_REAL_VOICE);
    }

    /**
     * type is final so the click listener made here keeps this option's value.
     */
    private void addOption(String text, final int type) {
        TextView option = new TextView(getContext());
        option.setText(text);
        option.setTextColor(0xFF333333);
        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        option.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFF2F2F2);
        background.setCornerRadius(dp(22));
        option.setBackground(background);
        option.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTypeSelected(type);
                }
            }
        });
        // Full panel width, 44dp tall and 10dp below the view above it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        params.topMargin = dp(10);
        addView(option, params);
    }

    /**
     * Truncates to whole pixels; 22dp at density 1.5 is 33px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
