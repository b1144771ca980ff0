/*
 * Drives a RecyclerView banner as a pager, with a PagerSnapHelper settling it on one item. A
 * scroll listener turns the snapped adapter position into a data index for the indicator and any
 * page listener. In loop mode that listener jumps the list back into the middle copy of the
 * repeated data. currentPosition, set by the owner, is both the first page shown after layout and
 * the base of that middle copy. The listener reads the adapter on each callback and casts it to
 * BannerPagerAdapter.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.ScrollListenerWrapper;

import display.ScreenUtil;

public class BannerPageHelper {
    private BannerViewPager viewPager;
    private PagerSnapHelper snapHelper;
    private OnBannerPageChangeListener pageChangeListener;
    /**
     * In loop mode the owner sets this to the data size, so positions currentPosition up to
     * currentPosition + dataSize - 1 form the middle copy.
     */
    private int currentPosition;


    public BannerPageHelper() {
        snapHelper = new PagerSnapHelper();
    }


    public void attach(BannerViewPager viewPager, BannerIndicatorView pointView) {
        if (viewPager == null) return;
        this.viewPager = viewPager;
        addScrollListener(viewPager, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change, using the item the snap helper would settle
                // on.
                int realPosition = getCurrentPosition();
                BannerPagerAdapter pagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
                int dataSize = pagerAdapter.getDataSize();
                if (pagerAdapter.isLoopEnabled() && dataSize > 0) {
                    // 已支持循环
                    if (realPosition < currentPosition) {
                        // 向右滑动 左滑
                        int oversized = currentPosition + (currentPosition + realPosition) % dataSize;
                        // Example with 3 items and currentPosition 3: swiping back to 2 gives
                        // oversized = 3 + 5 % 3 = 5, then realPosition = 3 + 5 % 3 = 5, which is
                        // the same data item 2 inside the middle copy.
                        realPosition = currentPosition + oversized % dataSize;
                        scrollToItem(realPosition);
                    } else if (realPosition >= currentPosition + dataSize) {
                        // 向左滑动 右滑
                        realPosition = currentPosition + realPosition % dataSize;
                        // Moving past the middle copy, e.g. 3 items, currentPosition 3 and
                        // position 6, jumps to 3 + 6 % 3 = 3, the same item 0.
                        scrollToItem(realPosition);
                    }
                }
                // With no data the indicator is left alone and onPageSelected is skipped.
                int currentIndex = dataSize > 0 ? realPosition % dataSize : 0;
                if (dataSize > 0) pointView.setCurrentIndex(currentIndex);

                if (pageChangeListener != null) {
                    pageChangeListener.onScrollStateChanged(recyclerView, newState);
                    if (dataSize > 0) pageChangeListener.onPageSelected(currentIndex);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (pageChangeListener != null) pageChangeListener.onScrolled(recyclerView, dx, dy);
            }
        });
        observeFirstLayout();
        snapHelper.attachToRecyclerView(viewPager);
    }

    private void addScrollListener(RecyclerView view, RecyclerView.OnScrollListener scrollListener) {
        if (view == null) throw new IllegalArgumentException("view 不能为空");
        ScrollListenerWrapper wrapper = null;
        // The two flags given to ScrollListenerWrapper depend on the screen direction value that
        // ScreenUtil reports.
        int screenDirection = ScreenUtil.getScreenDirection(APP.getAppContext());
        if (screenDirection == 3) {
            wrapper = new ScrollListenerWrapper(false, false, scrollListener);
        } else if (screenDirection == 2) {
            wrapper = new ScrollListenerWrapper(false, true, scrollListener);
        } else if (screenDirection == 1) {
            wrapper = new ScrollListenerWrapper(true, true, scrollListener);
        }
        view.addOnScrollListener(wrapper);
    }

    private void observeFirstLayout() {
        // Runs once, after the first layout, so the jump to currentPosition happens once item
        // views exist.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除监听器
                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // 执行滚动到位置
                viewPager.scrollToPosition(currentPosition);
                jumpToPosition(currentPosition);
            }
        });
    }

    private void scrollToItem(int position) {
        scrollToPosition(position, false);
    }

    public void scrollToPosition(int position, boolean smooth) {
        if (viewPager == null) return;
        if (smooth) {
            viewPager.smoothScrollToPosition(position);
        } else {
            jumpToPosition(position);
        }

    }

    // 一次瞬移
    private void jumpToPosition(int position) {
        // Needs a LinearLayoutManager; offset 0 puts the item's start at the list's start without
        // animation.
        if (viewPager == null) return;
        ((LinearLayoutManager) viewPager.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        // Stays 0 when there is no snap view, or when the pager or its layout manager is still
        // null.
        int position = 0;
        try {
            RecyclerView.LayoutManager layoutManager = viewPager.getLayoutManager();
            View view = snapHelper.findSnapView(layoutManager);
            if (view != null) {
                position = layoutManager.getPosition(view);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return position;
    }

    public int getRealPosition() {
        BannerPagerAdapter pagerAdapter = (BannerPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter != null) {
            int dataSize = pagerAdapter.getDataSize();
            if (dataSize > 0) {
                // Example: adapter position 7 with 3 items gives data index 1.
                return getCurrentPosition() % dataSize;
            }
        }
        return 0;
    }

    public void setOnPageChangeListener(OnBannerPageChangeListener listener) {
        pageChangeListener = listener;
    }
}
