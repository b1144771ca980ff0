/*
 * Keeps a row of TextView tabs in a horizontal scroll view in step with a ViewPager. setViewPager
 * registers one private page listener and builds the tabs from the adapter's count and titles.
 * That listener records the scroll position and fraction for onDraw, which slides the indicator
 * between tab centres. On a page selection it recolours the tabs and scrolls the chosen one to the
 * middle. Every pager event is also forwarded to the delegate page listener, if one is set.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

/**
 * A scrolling row of tabs, one per page of a {@link ViewPager} (the page titles), with an
 * indicator under the selected tab, which is scrolled to the middle of the row. A tapped tab goes
 * to the click listener if one is set, otherwise the pager switches to it. Page changes are
 * passed on to the delegate page listener.
 */
public class SlidingCenterTabStrip extends HorizontalScrollView implements OnThemeChangedListener {

    /** A tab of the strip. */
    public static class Tab {
        public final int position;
        public final String name;

        Tab(int position, String name) {
            this.position = position;
            this.name = name;
        }
    }

    /** Told when a tab is tapped. */
    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFFE8554D;

    /**
     * The only child of the scroll view. It holds one TextView per page in page order, so a
     * child's index equals its page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnTabClickListener delegateTabClickListener;
    private int tabTextSize = 15;
    private boolean indicatorCircle;
    /**
     * The tab coloured as selected. Only select sets it; getSelectedTab and the posted centring
     * read it.
     */
    private int selectedPosition;
    /**
     * The page the indicator is drawn from, and how far (0 to 1) it has moved toward the next
     * page. Both are updated on every pager scroll step and reset by select.
     */
    private int scrollingPosition;
    private float scrollingOffset;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrollingPosition = position;
            scrollingOffset = positionOffset;
            // This only redraws. The selected tab's colour does not change until onPageSelected.
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingCenterTabStrip(Context context) {
        this(context, null);
    }

    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // setFillViewport stretches the container to the strip's width when the tabs are narrower.
        // setWillNotDraw(false) lets onDraw, where the indicator is painted, run for this scroll
        // view.
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(COLOR_SELECTED);
    }

    /** Tab text size in sp. */
    public void setTabTextSize(int sp) {
        // The size is stored for tabs built later and applied to the existing tabs at once.
        tabTextSize = sp;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /** True: a dot under the selected tab; false: a line under it. */
    public void setIndicatorCircle(boolean circle) {
        indicatorCircle = circle;
        invalidate();
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDelegateTabClickListener(OnTabClickListener listener) {
        delegateTabClickListener = listener;
    }

    /** Builds the tabs from the pager's adapter and follows the pager; call again after the adapter changes. */
    public void setViewPager(ViewPager pager) {
        // Unregistering from the previous pager stops it from driving this strip after it is
        // replaced. pager must not be null, since it is dereferenced below.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        buildTabs();
    }

    /** The selected tab, or null when there are no tabs. */
    public Tab getSelectedTab() {
        // With no tabs, every position fails this check.
        if (selectedPosition < 0 || selectedPosition >= tabsContainer.getChildCount()) {
            return null;
        }
        CharSequence text = ((TextView) tabsContainer.getChildAt(selectedPosition)).getText();
        // A new object is made on each call, named by the tab's displayed text.
        return new Tab(selectedPosition, text == null ? "" : text.toString());
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the count is 0, so the loop, the only place that reads the adapter,
        // never runs.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = dp(12);
        for (int i = 0; i < count; i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a delegate is set it takes over completely: the pager is not switched
                    // here, and the delegate decides what happens.
                    if (delegateTabClickListener != null) {
                        delegateTabClickListener.onTabClick(position);
                    } else if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Selection is re-applied after every rebuild, so the new tabs get their colours and the
        // indicator starts at the pager's current item.
        scrollingOffset = 0;
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selectedPosition = position;
        scrollingPosition = position;
        // Clearing the offset makes the indicator snap to the selected tab's centre rather than
        // stay between two tabs.
        scrollingOffset = 0;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
            tab.setTypeface(i == position ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        // Posted so the centring runs after pending layout, because tabs just built have no
        // position or width yet. The runnable reads selectedPosition when it runs, so several
        // quick selections all centre the last one.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToCenter(selectedPosition);
            }
        });
        invalidate();
    }

    private void scrollToCenter(int position) {
        // Skips positions that have no tab, such as a pager item with no matching tab.
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // The target puts the tab's centre at the strip's centre. A tab at left 300 and width 100,
        // in a strip 400 wide, gives 300 + 50 - 200 = 150. The scroll view clamps targets that are
        // negative or too large, so the end tabs stay at the edges.
        smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn without tabs, or when the pager position has no tab.
        if (count == 0 || scrollingPosition < 0 || scrollingPosition >= count) {
            return;
        }
        View current = tabsContainer.getChildAt(scrollingPosition);
        float center = current.getLeft() + current.getWidth() / 2f;
        // Between pages the indicator moves linearly from one tab centre to the next: centres 50
        // and 150 with offset 0.3 give 80. The last tab has no next tab, so its own centre is
        // used.
        if (scrollingOffset > 0 && scrollingPosition + 1 < count) {
            View next = tabsContainer.getChildAt(scrollingPosition + 1);
            float nextCenter = next.getLeft() + next.getWidth() / 2f;
            center += (nextCenter - center) * scrollingOffset;
        }
        // The indicator's line is 4 dp above the bottom: a dot of 2 dp radius, or a bar 20 dp wide
        // and 2 dp tall centred on that line.
        int bottom = getHeight() - dp(4);
        if (indicatorCircle) {
            canvas.drawCircle(center, bottom, dp(2), indicatorPaint);
        } else {
            float half = dp(10);
            canvas.drawRect(center - half, bottom - dp(1), center + half, bottom + dp(1), indicatorPaint);
        }
    }

    @Override
    public void onThemeChanged(boolean isChangeDay) {
        // Re-applies the tab colours and typefaces and re-centres the selected tab. No page
        // listener is told.
        select(selectedPosition);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, reading the density on each call.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
