/*
 * A horizontal row made of a fixed caption, a right-aligned balance text that takes all the width
 * left over, and a button text. setAttr fills the balance and button texts and gives the button
 * its click listener, replacing any earlier one. onThemeChanged sets the two colours and also runs
 * once from the constructor, so the row is coloured before any theme change.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The "my account" row of the mine page: a caption, the balance text and a button (e.g.
 * "充值") with its own click listener; a tap elsewhere on the row reaches the row's listener.
 */
public class AccountLineView extends LinearLayout {

    private final TextView text;
    private final TextView button;

    public AccountLineView(Context context) {
        this(context, null);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp, truncated to whole pixels (24 at density 1.5). It pads the row on all sides and
        // the balance text on both sides.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView caption = new TextView(context);
        caption.setText("我的账户");
        // Sizes passed as plain floats are in sp.
        caption.setTextSize(16);
        addView(caption);
        text = new TextView(context);
        text.setGravity(Gravity.RIGHT);
        text.setPadding(pad, 0, pad, 0);
        // Width 0 with weight 1 gives the balance all the space left after the caption and button,
        // which keeps the button at the right end.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        button = new TextView(context);
        button.setTextSize(14);
        addView(button);
        // The colours set here do not depend on the argument.
        onThemeChanged(true);
    }

    /** Shows {@code text} as the balance and {@code btn} as the button that runs {@code listener}. */
    public void setAttr(String text, String btn, OnClickListener listener) {
        this.text.setText(text);
        button.setText(btn);
        button.setOnClickListener(listener);
    }

    /** Colours the texts for the current theme. */
    public void onThemeChanged(boolean isChangeDay) {
        text.setTextColor(Color.GRAY);
        button.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
    }
}
