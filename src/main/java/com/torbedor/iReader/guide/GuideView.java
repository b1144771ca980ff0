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
    private String guideId;
    private OnGuideListener onGuideListener;

    /** The guide shown now (in any view), null when none. */
    static String showingGuideId;

    /** Told when a guide is dismissed, with its id. */
    public interface OnGuideListener {
        void onGuideDismiss(String key);
    }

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
        this.guideId = guideId;
        showingGuideId = guideId;
        GuideHelper.markGuideShown(guideId);
    }

    public boolean isShowing() {
        return layer != null && layer.getParent() != null;
    }

    public void dismiss() {
        boolean shown = isShowing();
        if (shown) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = null;
        if (guideId != null && guideId.equals(showingGuideId)) {
            showingGuideId = null;
        }
        if (shown && onGuideListener != null) {
            onGuideListener.onGuideDismiss(guideId);
        }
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

    /** Shows guide {@code guideId} over the whole screen. */
    public void show(Activity activity, String guideId) {
        if (activity != null) {
            show(activity, activity.getWindow().getDecorView(), guideId);
        }
    }

    public void setOnGuideListener(OnGuideListener listener) {
        onGuideListener = listener;
    }

    /** The number the id of the last shown guide ends with ("guideOld19" is 19), 0 if none. */
    public int getGuideType() {
        if (guideId == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(guideId);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** As {@link #getGuideType()}. */
    public int getGuideId() {
        return getGuideType();
    }
}
