/*
 * Callbacks forwarded from the banner's RecyclerView: the scroll state and scroll deltas as given,
 * plus the selected page as a data index.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll and page changes of the banner pager; onPageSelected gets the data index.
 */
public interface OnBannerPageChangeListener {
    void onScrollStateChanged(RecyclerView recyclerView, int newState);

    void onScrolled(RecyclerView recyclerView, int dx, int dy);

    void onPageSelected(int index);
}
