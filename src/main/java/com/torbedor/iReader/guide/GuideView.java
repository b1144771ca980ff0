package com.torbedor.iReader.guide;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A one-time guide layer: dims the activity's window, with a light frame drawn over the area of
 * the anchor view, until the user taps it. Showing it records the guide as shown in
 * {@link GuideHelper}.
 */
public class GuideView {

    private static final int DIM_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0x33FFFFFF;

    private View layer;

    /**
     * Shows the guide {@code guideId} over {@code anchor}. Does nothing without a live activity.
     */
    public void show(Activity activity, View anchor, String guideId) {
        if (activity == null || activity.isFinishing() || anchor == null || isShowing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(DIM_COLOR);

        int[] anchorPos = new int[2];
        int[] decorPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        decor.getLocationInWindow(decorPos);
        View frame = new View(activity);
        frame.setBackgroundColor(FRAME_COLOR);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(anchor.getWidth(), anchor.getHeight());
        params.leftMargin = anchorPos[0] - decorPos[0];
        params.topMargin = anchorPos[1] - decorPos[1];
        overlay.addView(frame, params);

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer = overlay;
        GuideHelper.markGuideShown(guideId);
    }

    public boolean isShowing() {
        return layer != null && layer.getParent() != null;
    }

    public void dismiss() {
        if (isShowing()) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = null;
    }


    /**
     * Same as {@link #show(Activity, View, String)}, with the light frame's top-left corner at
     * {@code location} (x, y in window coordinates) instead of the anchor's own corner; the
     * anchor still gives the frame's size.
     */
    public void show(Activity activity, View anchor, int[] location, String guideId) {
        show(activity, anchor, guideId);
        if (location == null || !isShowing()) {
            return;
        }
        View frame = ((ViewGroup) layer).getChildAt(0);
        int[] decorPos = new int[2];
        activity.getWindow().getDecorView().getLocationInWindow(decorPos);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        params.leftMargin = location[0] - decorPos[0];
        params.topMargin = location[1] - decorPos[1];
        frame.setLayoutParams(params);
    }
}
