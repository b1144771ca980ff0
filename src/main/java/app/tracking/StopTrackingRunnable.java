/*
 * Runnable that tears down tracking. It releases the core and unregisters the screen observer,
 * then removes either the home key receiver or the permission check thread, cancels the timer and
 * clears the shared StatSdk references.
 */
package app.tracking;

import android.os.Build;

import app.core.ScreenObserver;

import com.reyun.tracking.common.SdkType;

final class StopTrackingRunnable implements Runnable {
    StopTrackingRunnable() {
    }

    public void run() {
        TrackingCore.getInstance(SdkType.Tracking).release();
        ScreenObserver.getInstance(SdkType.Tracking).unregister(StatSdk.context);
        // Below API 14 with a receiver present, the receiver is unregistered. Otherwise, including
        // below 14 when the receiver is already null, the check thread branch is tried.
        if(Build.VERSION.SDK_INT < 14 && StatSdk.homeKeyReceiver != null) {
            StatSdk.context.unregisterReceiver(StatSdk.homeKeyReceiver);
            StatSdk.homeKeyReceiver = null;
        } else if(StatSdk.checkThread != null) {
            // interrupt() wakes the thread from sleep or wait, and quit() clears its loop flag.
            // stopped = true also keeps the poller from sending home messages.
            StatSdk.checkThread.interrupt();
            StatSdk.checkThread.quit();
            StatSdk.stopped = true;
            StatSdk.checkThread = null;
        }

        if(StatSdk.timer != null) {
            StatSdk.timer.cancel();
            StatSdk.timer = null;
        }

        StatSdk.homeKeyReceiver = null;
        // Context is cleared last because the unregister calls above still need it.
        StatSdk.context = null;
        StatSdk.appConfig = null;
    }
}
