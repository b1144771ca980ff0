/*
 * Builds the main screen's root frame in code: the constructor pins a horizontal strip to the
 * bottom edge, addTab drops views into that strip with equal weights, and getTab and getTabCount
 * read them back by position. Pages go in through the frame's ordinary addView, and because later
 * FrameLayout children draw over earlier ones, they cover the strip wherever they overlap it.
 * dispatchDraw fires the listener a single time, after the first full pass over the children.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Root of the main screen. A frame whose bottom edge holds the tab strip: tabs added with
 * {@link #addTab(View)} share the strip's width equally. Other children (the tab pages) are added
 * with the ordinary addView calls. After the first complete draw it tells the
 * {@link OnCompleteDrawListener}, once.
 */
public class NightAnimateMainTabFrameLayout extends FrameLayout {

    /** Told once, after the layout has drawn itself and its children for the first time. */
    public interface OnCompleteDrawListener {
        void onCompleteDraw();
    }

    private static final int TAB_STRIP_HEIGHT_DP = 50;
    private static final int TAB_STRIP_COLOR = 0xFF2B2B2B;

    private final LinearLayout tabStrip;
    private OnCompleteDrawListener onCompleteDrawListener;
    private boolean drawn;

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        tabStrip.setBackgroundColor(TAB_STRIP_COLOR);
        // The dp height is turned into pixels by the screen density, e.g. 50 dp at density 2.0
        // gives 100 px; the cast drops any fraction.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TAB_STRIP_HEIGHT_DP, getResources().getDisplayMetrics());
        addView(tabStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height,
                Gravity.BOTTOM));
    }

    public void addTab(View tab) {
        // Width 0 with weight 1 splits the strip evenly, e.g. three tabs on a 1080 px strip get
        // 360 px each.
        tabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    public View getTab(int index) {
        return tabStrip.getChildAt(index);
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
        onCompleteDrawListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The flag is set even when no listener is registered, so a listener set after the first
        // draw is never told.
        if (!drawn) {
            drawn = true;
            if (onCompleteDrawListener != null) {
                onCompleteDrawListener.onCompleteDraw();
            }
        }
    }
}
