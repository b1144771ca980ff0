/*
 * List view that turns its scroll position into a 0-to-1 progress used to fade a shade over the
 * title bar. The constructor installs its own scroll listener, which recomputes the header offset
 * on every scroll and then forwards both callbacks to any listener given through
 * setOnScrollListener. updateHeadOffset divides the pixels the header has moved up by the header
 * height left below the title and status bars. setScrollProgress clamps the result, and the raw
 * offset goes to the offset listener. Nothing is computed until both the header and the title view
 * are set.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list whose header scrolls under a title bar: as the header ({@link #setHeadView}) scrolls
 * away, the title bar's shade ({@link #setTitleView}) becomes opaque; {@link #getScrollProgress}
 * is that fraction (0 header fully shown, 1 scrolled away).
 */
public class CustomListView extends ListView {

    /** Told how far the header has scrolled up, in pixels. */
    public interface OnHeadOffsetChangedListener {
        /**
         * The default does nothing, so an implementation may leave it out.
         */
        default void onHeadOffsetChanged(int offset) {
        }
    }

    private View titleView;
    private View shadeView;
    private View headView;
    private int statusHeight;
    private boolean supportFontStatusColor;
    private float scrollProgress;
    private OnHeadOffsetChangedListener headOffsetListener;
    private OnScrollListener extraScrollListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because the override below only stores an extra listener; this
        // built-in one must stay installed for offset tracking.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (extraScrollListener != null) {
                    extraScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                updateHeadOffset();
                if (extraScrollListener != null) {
                    extraScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The listener is stored instead of replacing the built-in one, which forwards both
        // callbacks to it after updating the offset.
        extraScrollListener = listener;
    }

    public void setTitleView(View titleView, View shadeView) {
        this.titleView = titleView;
        this.shadeView = shadeView;
    }

    public void setHeadView(View headView) {
        this.headView = headView;
    }

    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
    }

    /** Whether the status bar can show dark text over the opaque title bar. */
    public void setSupportFontStatusColor(boolean support) {
        supportFontStatusColor = support;
    }

    public void setOnHeadOffsetChangedListener(OnHeadOffsetChangedListener listener) {
        headOffsetListener = listener;
    }

    public float getScrollProgress() {
        return scrollProgress;
    }

    public void setScrollProgress(float progress) {
        // Clamped so that an offset beyond the range, such as a header scrolled fully away, still
        // gives 1 and never a negative value.
        scrollProgress = Math.max(0f, Math.min(1f, progress));
        if (shadeView != null) {
            shadeView.setAlpha(scrollProgress);
        }
        // When dark status text is supported, the title is kept fully opaque; otherwise its alpha
        // is left as it is.
        if (titleView != null && supportFontStatusColor) {
            titleView.setAlpha(1f);
        }
    }

    private void updateHeadOffset() {
        if (headView == null || titleView == null) {
            return;
        }
        // Once the list's first row is off screen, the full header height is used. Otherwise the
        // header's top, which is negative while scrolled up, gives the pixels moved, and 0 when
        // the header is pulled down.
        int offset = getFirstVisiblePosition() > 0 ? headView.getHeight() : -Math.min(0, headView.getTop());
        // At least 1 avoids dividing by zero when the header is no taller than the title plus the
        // status bar. For example, a 600 px header, 120 px title and 60 px status bar give a range
        // of 420, so 210 px scrolled means progress 0.5.
        int range = Math.max(1, headView.getHeight() - titleView.getHeight() - statusHeight);
        setScrollProgress((float) offset / range);
        if (headOffsetListener != null) {
            headOffsetListener.onHeadOffsetChanged(offset);
        }
    }
}
