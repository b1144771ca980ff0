/*
 * Picks a custom view's measured size from the parent's measure spec and the size the view wants.
 */
package com.torbedor.iReader.tools;

import android.view.View;

/**
 * Measure-spec arithmetic for custom views.
 */
public final class MeasureUtil {

    private MeasureUtil() {
    }

    /**
     * The size a view that wants {@code size} px takes under {@code measureSpec}: the spec's size
     * when exact, at most the spec's size when bounded, else {@code size}.
     */
    public static int measure(int measureSpec, int size) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            return specSize;
        }
        if (mode == View.MeasureSpec.AT_MOST) {
            // AT_MOST 300 with a wanted size of 500 gives 300. UNSPECIFIED gives 500.
            return Math.min(size, specSize);
        }
        return size;
    }
}
