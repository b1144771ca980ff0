/*
 * Background poller that asks for a pause when StatSdk is neither started nor stopped. It runs
 * only if the app holds GET_TASKS, and sends a message to StatSdk.homeHandler. Stopping it takes
 * quit() plus interrupt().
 */
package app.tracking;

import android.util.Log;

import com.reyun.tracking.common.CommonUtil;
import com.reyun.tracking.common.DebugMode;

class PermissionCheckThread extends Thread {
    private volatile boolean running;
    PermissionCheckThread() {
        this.running = true;
    }

    public void quit() {
        this.running = false;
    }

    public void run() {
        // Holding this monitor is required for wait() below, and wait() releases it while the
        // thread blocks.
        synchronized(this) {
            if(!CommonUtil.hasPermission(StatSdk.context, "android.permission.GET_TASKS")) {
                if(DebugMode.enabled) {
                    Log.w("TrackingIO", "======== lost permission android.permission.GET_TASKS =========");
                }

                return;
            }

            while(this.running) {
                try {
                    sleep(500L);
                    // While started or stopped, the loop keeps polling every 500 ms and never
                    // reaches wait().
                    if(StatSdk.isStarted() || StatSdk.stopped) {
                        continue;
                    }
                    StatSdk.homeHandler.sendMessage(StatSdk.homeHandler.obtainMessage());
                } catch (InterruptedException e) {
                    this.running = false;
                    return;
                }

                // After reporting, block until notified
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }

        }
    }
}
