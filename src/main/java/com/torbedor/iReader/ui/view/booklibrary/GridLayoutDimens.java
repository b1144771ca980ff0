/*
 * Pixel spacings for the 4-column channel grids, converted once from dp with the system display
 * density when the class loads. Grids and animations read these static fields directly.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.res.Resources;

/**
 * Spacing, in pixels, between the cells of the channel manager's 4-column grids. The grids and
 * the animations that move channels between them use the same values.
 */
public final class GridLayoutDimens {

    /** Number of columns of the channel grids. */
    public static final int COLUMNS = 4;

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /**
     * The value is rounded to the nearest pixel. At density 2.75, 10 dp is 27.5, and adding 0.5
     * before truncating gives 28 px.
     */
    public static int horizontalSpacing = (int) (10 * DENSITY + 0.5f);
    public static int verticalSpacing = (int) (12 * DENSITY + 0.5f);

    private GridLayoutDimens() {
    }
}
