/*
 * Broadcast receiver that turns system-dialog close broadcasts into a behaviour event and a stored
 * timestamp. It filters on the action and the reason, and keeps no state of its own between
 * broadcasts.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Receives {@link Intent#ACTION_CLOSE_SYSTEM_DIALOGS} while the shelf is alive and records a
 * "home_key" behaviour event when the reason is the home key ("homekey") or the recent-apps key
 * ("recentapps"); the reason is the event's value. The time of that key is kept as "sp_home_key"
 * in {@link SPHelperTemp}, from which the main screen picks its tab on the next start.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored.
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra("reason");
        // equals is called on the literals, so a missing reason extra is skipped without a null
        // check.
        if ("homekey".equals(reason) || "recentapps".equals(reason)) {
            BEvent.event("home_key", reason);
            // Stores wall-clock milliseconds, overwritten on each such key press.
            SPHelperTemp.getInstance().setLong("sp_home_key", System.currentTimeMillis());
        }
    }
}
