/*
 * An ImageView whose image and background follow the reader's skin. It remembers the resource ids
 * it was given and, while the configured skin isn't the default, shows the skin's drawable for
 * each id instead of the plain resource. Ids come from the SkinView attributes at construction,
 * and setTheme reapplies both stored ids after a skin change.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * 自定义ImageView，完美支持换肤
 */
public class ImageView_EX_TH extends ImageView
{
    private int backgroundResId;
    private int imageResId;

    public ImageView_EX_TH(Context context)
    {
        super(context);
        initAttributes(context, null);
    }

    public ImageView_EX_TH(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // Without attributes or values, both ids stay 0, so the two set calls below do nothing.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SkinView);
        // 3: 背景资源, 2: 图片资源
        if (attr.hasValue(3))
        {
            backgroundResId = attr.getResourceId(3, 0);
        }

        if (attr.hasValue(2))
        {
            imageResId = attr.getResourceId(2, 0);
        }

        setImageResource(imageResId);
        setBackgroundResource(backgroundResId);
    }

    @Override
    public void setImageResource(int resId)
    {
        // Id 0 is ignored and leaves the stored id unchanged, so setTheme never replaces a stored
        // id with 0.
        if (resId == 0)
            return;
        imageResId = resId;

        // Any failure while looking up the skin, including a missing theme object, falls through
        // to the plain resource, as does a skin that has no drawable for this id.
        try
        {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin))
            {
                Drawable drawable = APP.mITheme.theme(resId);
                if (drawable != null)
                {
                    super.setImageDrawable(drawable);
                    return;
                }
            }
        } catch (Exception e)
        {
        }

        super.setImageResource(resId);
    }

    @Override
    public void setBackgroundResource(int resId)
    {
        if (resId == 0)
            return;
        backgroundResId = resId;

        try
        {
            if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin))
            {
                Drawable drawable = APP.mITheme.theme(resId);
                if (drawable != null)
                {
                    super.setBackgroundDrawable(drawable);
                    return;
                }
            }
        } catch (Exception e)
        {
        }

        super.setBackgroundResource(resId);
    }

    public void setTheme()
    {
        setBackgroundResource(backgroundResId);
        setImageResource(imageResId);
    }
}
