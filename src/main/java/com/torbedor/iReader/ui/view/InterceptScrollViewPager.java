/*
 * View pager that can be shifted vertically and that carries a flag saying whether the header
 * above it may expand. setOffset only changes translationY, so the pager's laid-out position stays
 * the same and no new layout is requested. The flag starts true and is only stored here; other
 * code reads and sets it.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The book store's channel pager. It sits under the store header and is pushed down by
 * {@link #setOffset(int)} while the header is expanded; as the page scrolls, the offset shrinks
 * and the pager slides up over the header's place. {@link #isCanSpread()} tells whether the
 * header may currently expand with the page's scrolling.
 */
public class InterceptScrollViewPager extends ViewPager {

    private boolean canSpread = true;

    public InterceptScrollViewPager(Context context) {
        super(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the pager down by {@code offset} pixels from its laid-out place. */
    public void setOffset(int offset) {
        setTranslationY(offset);
    }

    public boolean isCanSpread() {
        return canSpread;
    }

    public void setIsCanSpread(boolean canSpread) {
        this.canSpread = canSpread;
    }
}
