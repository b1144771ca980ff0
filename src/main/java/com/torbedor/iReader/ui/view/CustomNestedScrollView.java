/*
 * A support-library NestedScrollView with its two usual constructors and no behavior of its own,
 * so it scrolls and nests exactly like its parent class.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * The app's nested scroll view (a support NestedScrollView), for pages that scroll inside a
 * scrolling parent.
 */
public class CustomNestedScrollView extends NestedScrollView {

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
