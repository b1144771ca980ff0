/*
 * Caps the list's measured height at a fraction of the display height, while an exact height from
 * the parent stands as given.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a paragraph's ideas (notes), shown in a window over the page. It takes the height of
 * its rows, up to three fifths of the screen height; beyond that it scrolls.
 */
public class IdeaListView extends ListView {

    private static final float MAX_HEIGHT_OF_SCREEN = 0.6f;

    public IdeaListView(Context context) {
        super(context);
    }

    public IdeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_OF_SCREEN);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // AT_MOST takes the smaller of the parent's limit and the cap, and UNSPECIFIED takes the
        // cap. For example, a 2000 px screen gives 1200, and a parent limit of 800 gives 800.
        if (mode != MeasureSpec.EXACTLY) {
            int limit = mode == MeasureSpec.AT_MOST
                    ? Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)) : maxHeight;
            // Handing ListView an AT_MOST spec lets it size itself to its rows up to the limit.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
