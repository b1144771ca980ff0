/*
 * Moves a header view with the shelf grid and lets the whole view be pulled down while the grid is
 * at its top. The grid calls onGridScrolled on each draw. That shifts the header up by the
 * scrolled amount, capped at the header height, and reports the shown fraction once per change.
 * Pulls are caught in onInterceptTouchEvent and followed in onTouchEvent at half the finger's
 * speed. On release setOffset either holds them at PULL_LIMIT or animates them back.
 * setmGridBookShelf links the grid, whose top padding then follows getHeadHeight.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * Holds the shelf header ({@link ViewHeadLayout}) over the shelf grid. The header moves up as the
 * grid scrolls (the grid keeps the header's height free as top padding) and reports how much of it
 * is still shown. While the grid is at its top the whole view can be pulled down by up to
 * {@link #PULL_LIMIT}; a full pull is held there until {@link #setOffset} releases it.
 */
public class ViewShelfHeadParent extends FrameLayout {

    /** Told how much of the header is shown: 1 fully, 0 scrolled away. */
    public interface HeadScrollListener {
        void onHeadScroll(float rate);
    }

    /** Height of the banner part of the header. */
    public static final int HEAD_TOP_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 128);
    /** Height of the title bar laid over the top of the header. */
    public static final int TITLE_BAR_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 48);
    /** Height of the strip below the banner. */
    public static final int HEAD_BOTTOM_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 12);
    /** Furthest the header can be pulled down. */
    public static final int PULL_LIMIT = Util.dipToPixel2(APP.getAppContext(), 80);

    /**
     * Preference key recording that the pull guide was shown, so startGuide plays it at most once
     * while that preference is kept.
     */
    private static final String KEY_GUIDE_SHOWN = "guideHeadRecommend";

    private ViewHeadLayout headLayout;
    private ViewGridBookShelf grid;
    private HeadScrollListener headScrollListener;
    /**
     * -1 lies outside the 0..1 rate range, so the first onGridScrolled always reports.
     */
    private float lastRate = -1f;
    /**
     * Always within 0..PULL_LIMIT; it is the held pull, while scrollY can differ during an
     * animation or a drag.
     */
    private int offset;
    private boolean normalMode = true;
    private boolean guideMode;
    /**
     * Set when onInterceptTouchEvent takes over a downward drag; while true, onTouchEvent follows
     * the finger.
     */
    private boolean pulling;
    /**
     * Y where the drag started, later shifted so a pull continues from the current scroll without
     * a jump.
     */
    private float startY;
    private int touchSlop;
    /**
     * Only one animation runs at a time; starting a new one cancels the previous.
     */
    private ValueAnimator scrollAnimator;

    public ViewShelfHeadParent(Context context) {
        super(context);
        init(context);
    }

    /** Reads the touch slop of context. */
    public void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeadChangedListener(HeadScrollListener listener) {
        headScrollListener = listener;
    }

    public void setViewHeadLayout(ViewHeadLayout headLayout) {
        this.headLayout = headLayout;
        // The grid's top padding comes from getHeadHeight, which depends on the header's layout
        // params.
        if (grid != null) {
            grid.refreshLayout();
        }
    }

    public void setmGridBookShelf(ViewGridBookShelf grid) {
        this.grid = grid;
        if (grid != null) {
            // Links both ways: the grid keeps this parent, and setHeadParent resets the grid's top
            // padding to the header height.
            grid.setHeadParent(this);
        }
    }

    /** Height of the header as laid out (banner, title bar, strip and a transparent status bar). */
    public int getHeadHeight() {
        if (headLayout != null) {
            ViewGroup.LayoutParams lp = headLayout.getLayoutParams();
            // Only a fixed height counts. MATCH_PARENT and WRAP_CONTENT are negative, so they fall
            // back to the sum of the three constants, 128 + 48 + 12 dp.
            if (lp != null && lp.height > 0) {
                return lp.height;
            }
        }
        return HEAD_TOP_HEIGHT + TITLE_BAR_HEIGHT + HEAD_BOTTOM_HEIGHT;
    }

    /** Places the header again for the grid's current scroll. */
    public void refreshHead() {
        // Clearing lastRate forces the next report even when the rate has not changed.
        lastRate = -1f;
        if (grid != null) {
            onGridScrolled(grid);
        }
    }

    /** Moves the header with the grid's first row and reports the part of it still shown. */
    void onGridScrolled(ViewGridBookShelf gridView) {
        if (headLayout == null) {
            return;
        }
        int headHeight = getHeadHeight();
        int scrolled;
        View first = gridView.getChildAt(0);
        // An empty grid leaves the header fully shown.
        if (first == null) {
            scrolled = 0;
        } else if (gridView.getFirstVisiblePosition() == 0) {
            // With the first row at the top, the scrolled amount is how far that row sits above
            // the padding: padding 400 and top 250 give 150.
            scrolled = gridView.getPaddingTop() - first.getTop();
        } else {
            // Any later first row means the header has scrolled fully away.
            scrolled = headHeight;
        }
        scrolled = Math.max(0, Math.min(scrolled, headHeight));
        // A negative translation moves the header up by the scrolled pixels, keeping it in step
        // with the rows.
        headLayout.setTranslationY(-scrolled);
        // With header 400 and scrolled 150 the rate is 1 - 150/400 = 0.625; a zero height counts
        // as fully shown, which avoids a division by zero.
        float rate = headHeight == 0 ? 1f : 1f - (float) scrolled / headHeight;
        // Repeated draws at the same scroll report nothing new.
        if (rate != lastRate) {
            lastRate = rate;
            headLayout.updateTranslation(rate);
            if (headScrollListener != null) {
                headScrollListener.onHeadScroll(rate);
            }
        }
    }

    /** How far the header is held pulled down (0 or {@link #PULL_LIMIT}). */
    public int getOffset() {
        return offset;
    }

    /** Holds the header pulled down by offset pixels (0 lets it go back up). */
    public void setOffset(int offset) {
        // Clamped into 0..PULL_LIMIT; the negative scroll target moves the content down by the
        // held amount.
        this.offset = Math.max(0, Math.min(offset, PULL_LIMIT));
        animateScrollTo(-this.offset, 200, null);
    }

    /** Outside Normal mode the header cannot be pulled and takes no touches. */
    public void setNormalMode(boolean normal) {
        normalMode = normal;
        if (headLayout != null) {
            headLayout.setDisable(!normal);
        }
        // A header still pulled down when Normal mode ends is animated back up.
        if (!normal && getScrollY() != 0) {
            setOffset(0);
        }
    }

    public void setGuideMode(boolean guide) {
        guideMode = guide;
    }

    /**
     * In guide mode, and only until it has been shown once, pulls the header down and lets it
     * go back, to show that it can be pulled.
     */
    public void startGuide() {
        // Runs only in guide mode and only if the preference says the guide has not been shown
        // yet.
        if (!guideMode || SPHelper.getInstance().getBoolean(KEY_GUIDE_SHOWN, false)) {
            return;
        }
        // Goes half the limit down, then back to 0; the preference is written and guide mode
        // cleared when the first half ends.
        animateScrollTo(-PULL_LIMIT / 2, 400, new Runnable() {
            @Override
            public void run() {
                animateScrollTo(0, 400, null);
                guideMode = false;
                SPHelper.getInstance().setBoolean(KEY_GUIDE_SHOWN, true);
            }
        });
    }

    private void animateScrollTo(int y, int duration, final Runnable end) {
        if (scrollAnimator != null) {
            // Cancelling a ValueAnimator also fires its end listeners, so an end action of the
            // cancelled run still executes.
            scrollAnimator.cancel();
        }
        // Starts from the current scroll, so an interrupted animation continues without a jump.
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(duration);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        if (end != null) {
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
        }
        scrollAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside Normal mode or without a linked grid, touches pass straight to the children.
        if (!normalMode || grid == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop with the grid at its top is taken;
                // upward moves and scrolled grids stay with the grid.
                if (ev.getY() - startY > touchSlop && grid.isOnTop()) {
                    pulling = true;
                    // scrollY is 0 or negative, so this moves startY up by twice the current pull.
                    // Held at -240 with the finger at 500, startY becomes 20, and the first pull
                    // is (500 - 20) / 2 = 240, continuing without a jump.
                    startY = ev.getY() + getScrollY() * 2;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a drag taken over by onInterceptTouchEvent is handled here.
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header follows half the finger's way down, up to the limit.
                int pull = (int) ((ev.getY() - startY) / 2);
                // Clamped between 0 and PULL_LIMIT, so moving the finger above the start never
                // scrolls the view the other way.
                scrollTo(0, -Math.max(0, Math.min(pull, PULL_LIMIT)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Only a pull that reached the limit is held; anything shorter springs back to 0.
                setOffset(-getScrollY() >= PULL_LIMIT ? PULL_LIMIT : 0);
                return true;
            default:
                // Other actions during a pull are consumed so the gesture stays with this view.
                return true;
        }
    }
}
