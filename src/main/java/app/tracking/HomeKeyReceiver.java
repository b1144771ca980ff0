/*
 * BroadcastReceiver that reacts to system dialogs closing while StatSdk is started. The home key
 * pauses tracking, and recent apps is only logged.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.reyun.tracking.common.CommonUtil;

class HomeKeyReceiver extends BroadcastReceiver {
    final String homeKeyReason = "homekey";
    final String recentAppsReason = "recentapps";
    private String lastAction = null;
    HomeKeyReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // The action is kept in lastAction before any check, so it reflects the latest broadcast
        // even when that broadcast is ignored.
        this.lastAction = intent.getAction();
        if("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(this.lastAction) && StatSdk.isStarted()) {
            String reason = intent.getStringExtra("reason");
            // A missing reason extra, or a reason other than the two handled here, is ignored.
            if(reason != null) {
                if(reason.equals("homekey")) {
                    CommonUtil.logDebug("TrackingIO", "=========== pressed home button ===========");
                    StatSdk.pause();
                } else if(reason.equals("recentapps")) {
                    CommonUtil.logDebug("TrackingIO", "=========== long pressed home button ===========");
                }
            }
        }

    }
}
