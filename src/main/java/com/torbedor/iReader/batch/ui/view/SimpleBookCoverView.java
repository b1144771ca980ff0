/*
 * A plain ImageView that both constructors set to crop-fill its bounds, with a light grey
 * background that shows wherever no image, or a transparent one, covers the view.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A plain book cover: the image is scaled to fill the view, over a light grey shown until a
 * cover is loaded (see Util.setCover).
 */
public class SimpleBookCoverView extends ImageView {

    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;

    public SimpleBookCoverView(Context context) {
        this(context, null);
    }

    public SimpleBookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }
}
