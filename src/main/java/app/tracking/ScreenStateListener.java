/*
 * Screen state hooks for StatSdk. Screen off pauses tracking and unlock resumes it with
 * StatSdk.context, both only while StatSdk reports it is started. Screen on is only logged.
 */
package app.tracking;

import app.core.ScreenListener;

import com.reyun.tracking.common.CommonUtil;

final class ScreenStateListener implements ScreenListener {
    ScreenStateListener() {
    }

    @Override
    public void onScreenOn() {
        CommonUtil.logDebug("TrackingIO", "=======onScreenOn======");
    }

    @Override
    public void onScreenOff() {
        CommonUtil.logDebug("TrackingIO", "=======onScreenOff======");
        if(StatSdk.isStarted()) {
            StatSdk.pause();
        }

    }

    @Override
    public void onScreenUnlock() {
        CommonUtil.logDebug("TrackingIO", "=======onScreenUnlock======");
        if(StatSdk.isStarted()) {
            StatSdk.resume(StatSdk.context);
        }

    }
}
