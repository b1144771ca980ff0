/*
 * Counts the started activities across the app to detect a return from the background, and shows
 * the hot-start ad on the first activity started after that return. onActivityStopped sets the
 * background flag when the count falls to zero, and onActivityStarted clears it when the count
 * rises to one; the other callbacks do nothing. The callbacks arrive only once the object is
 * registered with the Application.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torbedor.iReader.module.idriver.ad.ADConst;
import com.vellelor.iReader.ui.activity.ShowAdActivity;

/**
 * Notices the app coming back from the background (none of its screens was started, then one
 * is) and then shows the hot-start ad page over that screen, when the screen allows it
 * ({@link ActivityBase#isSupportStartShowAd()}) and the last splash or ad is more than
 * {@link ShowAdActivity#adIntervalMillis} old ({@link ShowAdActivity#isAdExpired()}).
 */
public class HotStartMonitor implements Application.ActivityLifecycleCallbacks {

    private int startedCount;
    /**
     * Starts false, so the very first launch never counts as a return from the background.
     */
    private boolean inBackground;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Moving between screens starts the new one before the old one stops, so the count goes
        // from 1 to 2 and back to 1 and never reaches 0.
        if (startedCount == 1 && inBackground) {
            // Cleared whether or not the ad is shown, so each return is checked only once.
            inBackground = false;
            if (activity instanceof ActivityBase && ((ActivityBase) activity).isSupportStartShowAd()
                    && ShowAdActivity.isAdExpired()) {
                ShowAdActivity.showAd(activity, ADConst.POSITION_ID_SCREEN, ADConst.POSITION_SCREEN_TYPE_HOT);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at 0, so a stop without a matching start cannot make the count negative.
        startedCount = Math.max(0, startedCount - 1);
        // A screen rotating is stopped and started again without the app leaving the front.
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
