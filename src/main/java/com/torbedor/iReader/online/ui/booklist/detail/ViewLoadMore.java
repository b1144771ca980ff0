/*
 * Extends CustomListView with one footer TextView that shows the loading state. onScroll calls the
 * load-more listener whenever the last row is on screen while that footer is attached. Setting a
 * listener attaches the loading footer. showLoadEnd keeps the footer but drops the listener, which
 * ends paging, and removeLoadMoreFooter detaches the footer, which also stops the calls. Once
 * setHasAddBooksFootView(true) is set, the footer is not added again.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.CustomListView;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The books of a book list: asks its {@link OnLoadMoreListener} for the next page when the last
 * row shows, with a footer that tells loading, the end, an empty list or a failed network.
 */
public class ViewLoadMore extends CustomListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnScrollIdleListener {
        void onScrollIdle();
    }

    private final TextView footer;
    private boolean footerAdded;
    private boolean hasAddBooksFootView;
    private OnLoadMoreListener loadMoreListener;
    private OnScrollIdleListener scrollIdleListener;

    public ViewLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        // The footer is full width and 45 dp high. It needs AbsListView.LayoutParams because it
        // lives inside a list view.
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 45)));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && scrollIdleListener != null) {
                    scrollIdleListener.onScrollIdle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // onScroll fires again and again while the end stays visible, so onLoadMore can be
                // called many times for one page, and the listener must ignore calls while a page
                // is loading. Requiring the footer means there is no paging before a listener is
                // set or after the footer is removed.
                if (total > 0 && first + visible >= total && loadMoreListener != null && footerAdded
                        && getAdapter() != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setILoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        // Showing the loading footer at once is what lets onScroll start calling the new listener.
        showFooter(R.string.booklist_detail_loading);
    }

    public void setIOnScrollIdleListener(OnScrollIdleListener listener) {
        scrollIdleListener = listener;
    }

    private void showFooter(int text) {
        footer.setText(text);
        // When the footer is already attached, only its text changes. It is added without data and
        // cannot be selected.
        if (!footerAdded && !hasAddBooksFootView) {
            addFooterView(footer, null, false);
            footerAdded = true;
        }
    }

    public void removeLoadMoreFooter() {
        if (footerAdded) {
            removeFooterView(footer);
            footerAdded = false;
        }
    }

    /** Set once the supplement list is the footer: no loading footer comes back after it. */
    public void setHasAddBooksFootView(boolean has) {
        hasAddBooksFootView = has;
    }

    public void showLoadEnd() {
        showFooter(R.string.booklist_detail_load_end);
        // With the listener cleared, paging stops until setILoadMoreListener is called again,
        // which also resets the footer text to loading.
        loadMoreListener = null;
    }

    public void showEmptyFooter() {
        showFooter(R.string.booklist_detail_empty);
    }

    public void setNoNet() {
        showFooter(R.string.booklist_nonet_toast);
    }

    /** The footer's text follows the night setting of the theme. */
    public void changeNightMode() {
        footer.setTextColor(com.torbedor.iReader.theme.loader.ThemeManager.getInstance().getColor(R.color.color_common_text_primary));
    }
}
