/*
 * A RelativeLayout whose background follows the reader's skin. It keeps one background resource
 * id, read from SkinView attribute 3 or set through setBackgroundResourceId, and setTheme applies
 * either the skin's drawable for it or the plain resource.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * 自定义RelativeLayout,完美支持换肤
 */
public class ThemeRelativeLayout extends RelativeLayout
{
    private int backgroundResId;

    public ThemeRelativeLayout(Context context)
    {
        this(context, null);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SkinView, defStyle, 0);
        // 3: 背景资源
        backgroundResId = attr.getResourceId(3, 0);
        // setTheme runs before recycle but uses only the id already copied out of the array.
        setTheme();
        attr.recycle();
    }

    public void setBackgroundResourceId(int id)
    {
        backgroundResId = id;
        setTheme();
    }

    public void setTheme()
    {
        try
        {
            // A zero id under a non-default skin takes the else branch, which clears the
            // background.
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && backgroundResId != 0)
            {
                Drawable drawable = APP.mITheme.theme(backgroundResId);
                if (drawable == null)
                    setBackgroundResource(backgroundResId);
                else
                    setBackgroundDrawable(drawable);
            } else
            {
                // Clearing first drops any skin drawable left from an earlier skin before the
                // plain resource is applied.
                setBackgroundDrawable(null);
                setBackgroundResource(backgroundResId);
            }
        } catch (Exception e)
        {
            // Errors are only logged with the id; they never reach the caller.
            LOG.E("LOG", "theme RelativeLayout error:" + backgroundResId);
        }
    }

}
