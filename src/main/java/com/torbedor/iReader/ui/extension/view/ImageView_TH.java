/*
 * A plain ImageView with the two constructors used by code and by layout inflation. It adds no
 * behaviour of its own.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The icon of a menu entry: an ImageView a layout can name. */
public class ImageView_TH extends ImageView {

    public ImageView_TH(Context context) {
        super(context);
    }

    public ImageView_TH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
