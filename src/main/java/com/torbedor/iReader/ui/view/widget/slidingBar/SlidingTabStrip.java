/*
 * Shows a row of text tabs inside a horizontal scroller. buildTabs recreates the tabs from the
 * pager's adapter on setViewPager and on every setter that changes tab size or text. The strip
 * does not watch the adapter, so a later change of page count or titles shows only after one of
 * those calls. The underline and red points are not views: onDraw paints them from
 * selectedPosition and redPoints, so their setters only invalidate. The listener added to the
 * pager only forwards events, so callers move the selection with onTabSelected.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

/**
 * Tab bar of a {@link ZYViewPager}: one text tab per page (the adapter's page titles), a short line
 * under the selected tab, and a red point at the top right of any tab marked with
 * {@link #setRedPointShow}. Tapping a tab shows its page; page changes are passed on to the
 * delegate listener.
 */
public class SlidingTabStrip extends HorizontalScrollView {

    /** Told when a tab is tapped. */
    public interface TabClickListener {
        void onTabClick(int position);
    }

    private static final int COLOR_SELECTED = 0xFF222222;
    private static final int COLOR_NORMAL = 0xFF888888;
    private static final int COLOR_LINE = 0xFFE8554D;
    private static final int COLOR_POINT = 0xFFFF3B30;

    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Red-point flags by tab position; a position never set reads as false.
     */
    private final SparseBooleanArray redPoints = new SparseBooleanArray();

    private ZYViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private TabClickListener delegateTabClickListener;
    private LinearLayout.LayoutParams defaultTabLayoutParams;
    private boolean shouldExpand;
    private int tabTextSize = 16;
    private int tabPadding;
    private int lineWidth;
    private int lineHeight;
    private int pointRadius;
    private int redPointLeftMargin;
    private int redPointNumLeftMargin;
    private int redPointNumTopMargin;
    /**
     * A position never set reads as false, so a plain point is refused by default.
     */
    private final SparseBooleanArray canJustShowPoint = new SparseBooleanArray();
    /**
     * Index drawn as selected; when it is past the last tab, no tab gets the selected colour or
     * the underline.
     */
    private int selectedPosition;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the container to the strip's width so weighted tabs can share it;
        // setWillNotDraw(false) lets onDraw run, which paints the underline and the points.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Defaults converted from dp: padding 12, line width 12, line height 3, point radius 3.
        tabPadding = Util.dipToPixel2(context, 12);
        lineWidth = Util.dipToPixel2(context, 12);
        lineHeight = Util.dipToPixel2(context, 3);
        pointRadius = Util.dipToPixel2(context, 3);
    }

    /**
     * pager must be non-null, and its adapter should be set first: the tabs are built here from
     * it, and with no adapter the strip stays empty.
     */
    public void setViewPager(ZYViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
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
        });
        buildTabs();
    }

    /** Receives the pager's page events (the strip keeps its own listener on the pager). */
    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDelegateTabClickListener(TabClickListener listener) {
        delegateTabClickListener = listener;
    }

    /** Size of tabs when they do not share the width (see {@link #setShouldExpand}). */
    public void setDefaultTabLayoutParams(LinearLayout.LayoutParams params) {
        defaultTabLayoutParams = params;
        buildTabs();
    }

    /** True: the tabs share the strip's width equally. */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        buildTabs();
    }

    /** Tab text size in sp. */
    public void setTabTextSize(int sp) {
        tabTextSize = sp;
        // Like the other size setters, this recreates every tab; colours follow selectedPosition,
        // and red points survive because they are drawn rather than kept in the tabs.
        buildTabs();
    }

    public void setTabPaddingLeftRight(int px) {
        tabPadding = px;
        buildTabs();
    }

    /** Width in pixels of the line under the selected tab. */
    public void setTabBottomLineWidth(int px) {
        lineWidth = px;
        // Only the drawing changes, so no rebuild is needed.
        invalidate();
    }

    /** Gap in pixels between a tab's text and its red point. */
    public void setRedPointLeftMargin(int px) {
        redPointLeftMargin = px;
        invalidate();
    }

    /** Extra horizontal offset in pixels of the red points (negative: to the left). */
    public void setRedPointNumLeftMargin(int px) {
        redPointNumLeftMargin = px;
        invalidate();
    }

    /** Extra vertical offset in pixels of the red points (negative: upwards). */
    public void setRedPointNumTopMargin(int px) {
        redPointNumTopMargin = px;
        invalidate();
    }

    /** Whether the tab may show a plain red point (see {@link #setRedPointShow(int, boolean, boolean)}). */
    public void setCanJustShowPoint(int position, boolean can) {
        // Stored only; the three-argument setRedPointShow reads it, so set this first. A point
        // already shown is not changed.
        canJustShowPoint.put(position, can);
    }

    /*
     * Settings of a count badge: its inner padding, the text shown for large counts and its text
     * size. No count is ever given to the strip, so only plain points are drawn and these settings
     * have no visible effect.
     */

    public void setNumPointPadding(int position, int px) {
    }

    public void setMoreNumShowing(int position, String text) {
    }

    public void setShowNumTextSize(int position, int sp) {
    }

    /**
     * Shows or hides the point unconditionally; invalidate makes the change appear at once.
     */
    public void setRedPointShow(int position, boolean show) {
        redPoints.put(position, show);
        invalidate();
    }

    /**
     * Shows or hides the plain red point of a tab ({@code justPoint}); a plain point shows only on
     * a tab allowed to by {@link #setCanJustShowPoint}.
     */
    public void setRedPointShow(int position, boolean show, boolean justPoint) {
        // Example: justPoint true on a tab never allowed gives show false and hides any point
        // there; justPoint false passes show through.
        setRedPointShow(position, show && (!justPoint || canJustShowPoint.get(position)));
    }

    /** Marks the tab at {@code position} as selected (text colour and underline). */
    public void onTabSelected(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab sits in the middle, clamped at 0: strip width 400, tab left 500
            // and width 100 give 500 - 150 = 350.
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
        invalidate();
    }

    private void buildTabs() {
        // Old tabs are dropped first, so calling this again never duplicates them.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // Colour comes from selectedPosition, so a rebuild keeps the current selection.
            tab.setTextColor(i == selectedPosition ? COLOR_SELECTED : COLOR_NORMAL);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegateTabClickListener != null) {
                        // The delegate hears the tap before the pager changes page.
                        delegateTabClickListener.onTabClick(position);
                    }
                    pager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams params;
            // Without default params the tabs share the width by weight even when shouldExpand is
            // false; for example 4 tabs in a 400px strip get 100px each.
            if (shouldExpand || defaultTabLayoutParams == null) {
                params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            } else {
                // Copied for each tab, so the tabs do not share one params object.
                params = new LinearLayout.LayoutParams(defaultTabLayoutParams);
            }
            tabsContainer.addView(tab, params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            if (i == selectedPosition) {
                float cx = tab.getLeft() + tab.getWidth() / 2f;
                paint.setColor(COLOR_LINE);
                // Underline lineWidth wide, centred under the tab, along the bottom edge: a tab
                // from 100 to 180 with lineWidth 24 spans x 128 to 152.
                canvas.drawRect(cx - lineWidth / 2f, height - lineHeight, cx + lineWidth / 2f, height, paint);
            }
            if (redPoints.get(i)) {
                float textWidth = tab.getPaint().measureText(tab.getText().toString());
                // (width + textWidth) / 2 is the right end of the centred text; the margins and
                // one radius move the circle just past it. Example: left 100, width 80, text 40,
                // radius 6 and no margins give x = 100 + 60 + 6 = 166.
                float x = tab.getLeft() + (tab.getWidth() + textWidth) / 2f + redPointLeftMargin
                        + redPointNumLeftMargin + pointRadius;
                // Near the top of the text: height 48 and a 32px text size give y = 8 before the
                // top margin.
                float y = height / 2f - tab.getTextSize() / 2f + redPointNumTopMargin;
                paint.setColor(COLOR_POINT);
                canvas.drawCircle(x, y, pointRadius, paint);
            }
        }
    }
}
