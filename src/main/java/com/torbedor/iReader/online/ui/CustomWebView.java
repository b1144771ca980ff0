/*
 * Web view that passes each scroll change as deltas to one listener, set through the
 * ILibraryTabLinkageItem contract, and sends the marker (-1, -1) on reload. The host sets the
 * listener, reads getCustomScrollY for the absolute offset, and clears the listener when it stops
 * hosting the page.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

/**
 * The app's web view. Its vertical scrolling is reported to the view that hosts it (the book
 * store header collapses and expands with a channel page), and a reload puts it back at the top.
 */
public class CustomWebView extends WebView implements ILibraryTabLinkageItem {

    /**
     * A single listener: setting a new one replaces the old one, and null means no reports.
     */
    private OnScrollChangedListener scrollListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCustomScrollY() {
        return getScrollY();
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    /** Drops the scroll listener, so the page no longer drives the view that hosted it. */
    public void clearScrollContainersListener() {
        scrollListener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Passes deltas, not positions; for example a scroll from y=120 to y=150 reports (0,
            // 30), and scrolling back up gives negative values.
            scrollListener.onScrollChanged(this, l - oldl, t - oldt);
        }
    }

    /** Reloads the page; the host is told the page is back at its top, as (-1, -1). */
    @Override
    public void reload() {
        super.reload();
        if (scrollListener != null) {
            // Sent right after the reload is requested, not when the page finishes loading.
            scrollListener.onScrollChanged(this, -1, -1);
        }
    }
}
