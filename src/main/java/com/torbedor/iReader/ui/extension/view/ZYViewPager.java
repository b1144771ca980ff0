/*
 * Gates ViewPager paging on one flag. While canScroll is false, touches are neither intercepted
 * nor handled, and setCurrentItem goes through only for scrollIndex. scrollIndex should therefore
 * hold the shown page before paging is locked.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging can be locked ({@link #setCanScroll}). While locked, swipes are ignored
 * and the pager stays on the page last given to {@link #setScrollIndex}: a request to show another
 * page is refused.
 */
public class ZYViewPager extends ViewPager {

    private boolean canScroll = true;
    /**
     * Defaults to 0, so while locked without a setScrollIndex call only page 0 is accepted.
     */
    private int scrollIndex;

    public ZYViewPager(Context context) {
        super(context);
    }

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /** The page the user is on; the pager keeps it while paging is locked. */
    public void setScrollIndex(int index) {
        scrollIndex = index;
    }

    @Override
    public void setCurrentItem(int item) {
        // A refused request is dropped, not queued, and unlocking later does not replay it.
        if (canScroll || item == scrollIndex) {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (canScroll || item == scrollIndex) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while locked lets touches reach the pages' own children, and the pager
        // never starts a drag.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
