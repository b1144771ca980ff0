/*
 * Measures its text up front, so the popup's size is known before the view is ever laid out.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The text of a note popup. Its size is worked out when it is made ({@link #mWidth},
 * {@link #mHeight}): the text's width, at most {@code maxWidth}, and the height of its lines.
 */
public class TaggingView extends TextView {

    public int mWidth;

    public int mHeight;

    public TaggingView(Context context, String content, int maxWidth) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setLineSpacing(0, 1.2f);
        setText(content == null ? "" : content);
        CharSequence text = getText();
        // The text's single-line width, rounded up, is capped at maxWidth and kept at 1 or more,
        // so StaticLayout gets a positive width even for empty text.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, getPaint()));
        width = Math.max(1, Math.min(width, maxWidth));
        // Uses the same 1.2 spacing multiplier as setLineSpacing so the measured height matches
        // what the view draws; for example, text 500 px wide with maxWidth 300 wraps to two lines
        // and mHeight covers both.
        StaticLayout layout = new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                1.2f, 0f, true);
        mWidth = width;
        mHeight = layout.getHeight();
    }
}
