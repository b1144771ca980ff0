/*
 * A centred grey text label with a fixed message. Both constructors end in the two-argument one,
 * so it looks the same whether it is built in code or inflated from XML.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Shown in place of the list when nothing is downloaded. */
public class EmptyView extends TextView {

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(15);
        setTextColor(0xFF999999);
        // This runs after super has applied the attributes, so it replaces any text given in the
        // layout XML.
        setText("暂无下载内容");
    }
}
