/*
 * A TextView that takes the title colour from the current theme when it is built from layout
 * attributes; the colour is applied only while APP.mITheme is set.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;

/**
 * 标题文字
 */
public class TitleTextView extends TextView
{

    /**
     * This constructor skips setTheme, so the text keeps its default colour until setTheme or
     * setTextColor() is called.
     */
    public TitleTextView(Context context)
    {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setTheme();
    }

    public void setTextColor()
    {
        if (APP.mITheme != null)
        {
            super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
        }
    }

    public void setTheme()
    {
        if (APP.mITheme != null)
        {
            super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
        }
    }

    /**
     * colorId is a colour resource resolved through the theme, not a colour value.
     */
    public void setColor(int colorId)
    {
        if (APP.mITheme != null)
        {
            super.setTextColor(APP.mITheme.loadColor(colorId));
        }
    }
}
