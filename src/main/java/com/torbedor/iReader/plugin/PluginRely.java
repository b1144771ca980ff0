package com.torbedor.iReader.plugin;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

/**
 * Static bridge from plugins and app screens to host services: the in-app broadcast bus, display
 * size, debug flag and current user.
 */
public class PluginRely {

    /** Result of a host request made for a plugin: the HTTP event code and its object. */
    public interface IPluginHttpListener {
        void onHttpEvent(int msgType, Object msgObj, Object... params);
    }

    /** Registers on the app-local broadcast bus (LocalBroadcastManager). */
    public static void registerReceiverLocalBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver != null && filter != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiverLocalBroadcast(BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
        }
    }

    /** Whether the app is a debuggable build. */
    public static boolean isDebug() {
        return (APP.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Display height in pixels. */
    public static int getDisplayHeight() {
        return APP.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }
}
