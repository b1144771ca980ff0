/*
 * Builds its children in code: a WindowWebView pinned to the bottom and a title bar pinned to the
 * top, hidden until setShowTitleBar(true). onMeasure rewrites both children's layout params from
 * the size mode so the title bar sits directly above the page. Touches above the mask line go to
 * onTouchEvent, which closes on release; close() fades out and reports closing and closed to the
 * WindowEventListener. loaded and closing only ever turn true, so each of STATE_LOADED,
 * STATE_CLOSING and STATE_CLOSED fires at most once per instance. Attached windows list themselves
 * in BookCityWindowManager.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A window showing a web page over the reader (a store or fee page). The page fills the whole
 * window ({@link #SIZE_FULL}) or floats at its bottom, over half ({@link #SIZE_HALF}) or two thirds
 * ({@link #SIZE_TWO_THIRDS}) of its height. A title bar with a close icon sits on top of the page.
 * In a floating window the area above the page is a mask: a tap there closes the window.
 * <p>
 * The window tells its {@link WindowEventListener}: {@link #STATE_LOADED} once the page has loaded,
 * {@link #STATE_OPENING} when it becomes visible, {@link #STATE_CLOSING} and {@link #STATE_CLOSED}
 * when it is closed.
 */
public class CommonWindow extends FrameLayout {

    public static final int SIZE_FULL = 1;
    public static final int SIZE_HALF = 2;
    public static final int SIZE_TWO_THIRDS = 3;

    public static final int STATE_LOADED = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_CLOSING = 3;
    public static final int STATE_CLOSED = 4;

    private static final int TITLE_BAR_HEIGHT_DP = 48;
    private static final int CLOSE_DURATION = 200;

    private final WindowWebView webView;
    private final LinearLayout titleBar;
    private final TextView titleView;
    private int size = SIZE_FULL;
    /**
     * Stays 0 until setMaskArea; with 0 no touch has y below it, so no tap closes a floating
     * window.
     */
    private int maskArea;
    /**
     * Set by the first finished page only, so later navigations in the page report no further
     * STATE_LOADED.
     */
    private boolean loaded;
    /**
     * Never reset, so a closed window ignores later load events and visibility changes, and a
     * second close() does nothing.
     */
    private boolean closing;
    private WindowEventListener animationListener;
    private CloseIconListener closeIconListener;

    public CommonWindow(Context context) {
        this(context, null);
    }

    public CommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        int titleHeight = dp(TITLE_BAR_HEIGHT_DP);

        webView = new WindowWebView(context);
        // Bottom gravity keeps a shortened page on the bottom edge when onMeasure reduces its
        // height.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM));

        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(16), 0, dp(8), 0);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeIcon.setScaleType(ImageView.ScaleType.CENTER);
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set CloseIconListener takes the place of close(), so it must close the window
                // itself if it wants it closed.
                if (closeIconListener != null) {
                    closeIconListener.onClose();
                } else {
                    close();
                }
            }
        });
        titleBar.addView(closeIcon, new LinearLayout.LayoutParams(titleHeight, titleHeight));
        titleBar.setVisibility(GONE);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, titleHeight, Gravity.TOP));

        webView.setOnPageLoaded(new Runnable() {
            @Override
            public void run() {
                // Reports only the first finished page, and none once closing has begun.
                if (!loaded && !closing) {
                    loaded = true;
                    notifyEvent(STATE_LOADED);
                }
            }
        });
    }

    public WindowWebView getWebView() {
        return webView;
    }

    /** One of {@link #SIZE_FULL}, {@link #SIZE_HALF}, {@link #SIZE_TWO_THIRDS}. */
    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    /** True when the page floats over part of the screen rather than filling it. */
    public boolean isFloating() {
        return size == SIZE_HALF || size == SIZE_TWO_THIRDS;
    }

    public void setAnimationListener(WindowEventListener listener) {
        animationListener = listener;
    }

    WindowEventListener getAnimationListener() {
        return animationListener;
    }

    public void setIClickCloseIconListener(CloseIconListener listener) {
        closeIconListener = listener;
    }

    public void setShowTitleBar(boolean show) {
        titleBar.setVisibility(show ? VISIBLE : GONE);
        requestLayout();
    }

    public void setShowTitle(boolean show, String title) {
        titleView.setVisibility(show ? VISIBLE : INVISIBLE);
        titleView.setText(title == null ? "" : title);
    }

    /** Taps above this y (the top of the page in the window) close a floating window. */
    public void setMaskArea(int top) {
        maskArea = top;
    }

    @Override
    public void setVisibility(int visibility) {
        // Computed before super changes the visibility; only a change from INVISIBLE or GONE to
        // VISIBLE counts as opening.
        boolean opening = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (opening && !closing) {
            notifyEvent(STATE_OPENING);
        }
    }

    /** Closes the window: closing, then (after a short fade) closed. Done once. */
    void close() {
        if (closing) {
            return;
        }
        closing = true;
        notifyEvent(STATE_CLOSING);
        animate().alpha(0f).setDuration(CLOSE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Calls the superclass directly, skipping this class's opening check; the view
                // stays in its parent, GONE and at alpha 0.
                CommonWindow.super.setVisibility(GONE);
                notifyEvent(STATE_CLOSED);
            }
        }).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The page height follows the size mode, then the title bar's top margin is set so it sits
        // right on top of the page; e.g. height 1200 with a 96 px title: half gives a 600 px page
        // and margin 504, two thirds 800 and 304, full a 1104 px page and margin 0.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int pageHeight = height;
        if (size == SIZE_HALF) {
            pageHeight = height / 2;
        } else if (size == SIZE_TWO_THIRDS) {
            pageHeight = height * 2 / 3;
        }
        boolean titleShown = titleBar.getVisibility() == VISIBLE;
        int titleHeight = titleShown ? titleBar.getLayoutParams().height : 0;
        if (!isFloating()) {
            pageHeight = height - titleHeight;
        }
        // The children's layout params are changed in place before super.onMeasure measures with
        // them; Math.max keeps both values from going negative when the title is taller than the
        // space left.
        webView.getLayoutParams().height = Math.max(0, pageHeight);
        ((LayoutParams) titleBar.getLayoutParams()).topMargin = Math.max(0, height - pageHeight - titleHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking mask touches here keeps the page and title bar from getting them, so they reach
        // onTouchEvent.
        return isInMask(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isInMask(event)) {
            // Every mask touch is consumed, but only the release closes, through the same route as
            // the close icon.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (closeIconListener != null) {
                    closeIconListener.onClose();
                } else {
                    close();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The mask's bottom is maskArea, raised to the title bar's top when the bar shows; e.g.
     * maskArea 600 with the bar at 504 makes only y < 504 mask, so taps on the bar reach it. A
     * full-size window has no mask.
     */
    private boolean isInMask(MotionEvent event) {
        if (!isFloating()) {
            return false;
        }
        int top = maskArea;
        if (titleBar.getVisibility() == VISIBLE) {
            top = Math.min(top, titleBar.getTop());
        }
        return event.getY() < top;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BookCityWindowManager.getInstance().add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BookCityWindowManager.getInstance().remove(this);
        super.onDetachedFromWindow();
    }

    private void notifyEvent(int state) {
        if (animationListener != null) {
            animationListener.onEvent(state);
        }
    }

    private int dp(int value) {
        // The result is cast to int and so truncated; 48 dp at density 2.625 gives 126 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
