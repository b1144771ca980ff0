/*
 * Keeps one tagged full-size View in an activity's decor view in step with the read config's
 * eye-protection flag. Each call looks the layer up by tag, removes it when the flag is off, and
 * adds it when the flag is on and no layer exists. Callers run it on resume and after the switch
 * changes, so one call per change is enough.
 */
package com.torbedor.iReader.service;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Eye-protection screen filter: a warm, translucent layer laid over an activity's whole window.
 * The layer takes no touches. It is shown only while eye protection is on in the read config.
 */
public final class ScreenFilterService {

    /** Warm amber at about 19% opacity. */
    static final int FILTER_COLOR = Color.argb(48, 255, 152, 0);

    private static final String FILTER_TAG = "eye_protect_filter";

    private ScreenFilterService() {
    }

    /**
     * Adds the filter layer on top of {@code activity}'s window when eye protection is on (once;
     * later calls keep the existing layer), and removes it when eye protection is off.
     */
    public static void startFilter(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // The decor view is cast to ViewGroup so that a child can be added; the layer is added
        // last, so it is drawn over the window's content.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View filter = decor.findViewWithTag(FILTER_TAG);
        if (!ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            if (filter != null) {
                decor.removeView(filter);
            }
            return;
        }
        if (filter != null) {
            return;
        }
        filter = new View(activity);
        filter.setTag(FILTER_TAG);
        filter.setBackgroundColor(FILTER_COLOR);
        // Because the layer is not clickable, its touch handling returns false and touches pass to
        // the views beneath it.
        filter.setClickable(false);
        filter.setFocusable(false);
        decor.addView(filter, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
