/*
 * Adds no state or drawing of its own. It only fixes the calls every cover view must answer, and
 * each subclass decides how the default image and the cover are drawn and whether they animate.
 * The default image may be passed as a BitmapDrawable or as a raw Bitmap.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the book cover views: a View that draws a cover image over a default image and can be
 * reset for reuse in a list.
 */
public abstract class CoverView extends View {

    public CoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void setImageDefault(BitmapDrawable bitmap);

    public abstract void setImageDefault(Bitmap bitmap);

    public abstract void setImageBitmap(Bitmap bitmap);

    public abstract void setImageBitmap(Bitmap bitmap, boolean animate);

    /** Clears the cover so the view can show another book. */
    public abstract void reset();
}
