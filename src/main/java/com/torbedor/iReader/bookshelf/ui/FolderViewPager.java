/*
 * Keeps every folder page linked to the shelf fragment and holds back swiping while a page shows
 * its popup view. The fragment reaches pages from both sides: setBookShelfFragment updates pages
 * already attached, and onViewAdded passes it to pages the pager adds later, so the call order
 * does not matter.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager of the open folders. It hands the shelf screen to each folder page and does not swipe
 * while a book of a page is being dragged.
 */
public class FolderViewPager extends ViewPager {

    private BookShelfFragment fragment;

    public FolderViewPager(Context context) {
        super(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookShelfFragment(BookShelfFragment fragment) {
        this.fragment = fragment;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewGridFolder) {
                ((ViewGridFolder) child).setBookShelfFragment(fragment);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (fragment != null && child instanceof ViewGridFolder) {
            ((ViewGridFolder) child).setBookShelfFragment(fragment);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsViewGridBookShelf) {
                View popup = ((AbsViewGridBookShelf) child).popupView;
                // Returning false means the pager never takes this gesture from the page, so no
                // swipe starts while any page shows its popup.
                if (popup != null && popup.isShown()) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
