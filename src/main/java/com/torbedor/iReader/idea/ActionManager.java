package com.torbedor.iReader.idea;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

/**
 * In-process broadcast channel of the app: intents sent here reach only receivers registered in
 * this process (a {@link LocalBroadcastManager} on the application context).
 */
public final class ActionManager {

    private ActionManager() {
    }

    /** Sends {@code intent} to the receivers registered in this process. */
    public static void sendBroadcast(Intent intent) {
        Context context = APP.getAppContext();
        if (context != null && intent != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /** Registers {@code receiver} for the intents of {@code filter} sent in this process. */
    public static void registerBroadcastReceiver(android.content.BroadcastReceiver receiver, android.content.IntentFilter filter) {
        Context context = APP.getAppContext();
        if (context != null && receiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    public static void unregisterBroadcastReceiver(android.content.BroadcastReceiver receiver) {
        Context context = APP.getAppContext();
        if (context != null && receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
