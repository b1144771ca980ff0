package com.torbedor.iReader.plugin;
import java.util.Map;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.app.URL;
import android.os.Bundle;
import android.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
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

    /** The application context, for plugins. */
    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /** Told with the grid position when a shelf item is long-pressed (plugins register it). */
    public interface IPluginShelfLongClickListener {
        void onLongClick(int position);
    }

    /** Display width in pixels. */
    public static int getDisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether a user is logged in. */
    public static boolean isLoginSuccess() {
        return Account.getInstance().isLoggedIn();
    }

    /** Adds the request signature: timestamp and sign = Account.getSign of the sorted params. */
    public static void addSignParam(Map<String, String> params) {
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("sign", Account.getInstance().getSign(Util.getSortedParamStr(params)));
    }

    /** Adds the common client parameters to a server address (see URL.appendURLParam). */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /**
     * Asks the host for the other editions of an audio book (same content, other narrators); the
     * host in this build has no audio service, so nothing is fetched.
     */
    public static void fetchSameAudioInfo(String bookId) {
    }

    /** Opens an address in the app (web page or in-app page) from {@code activity}. */
    public static void startActivityOrFragment(Activity activity, String url, Bundle extras) {
        DyncPlugin.openUrl(activity, url, extras, -1, false);
    }

    /** Reports a click behaviour event (see {@link com.torbedor.iReader.Platform.Collection.behavior.BEvent#clickEvent}). */
    public static void clickEvent(Map<String, String> params, boolean flag, Object extra) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.clickEvent(params, flag, extra);
    }

    /** The activity in front. */
    public static Activity getCurrActivity() {
        return com.torbedor.iReader.app.APP.getCurrActivity();
    }

    /** The app's cache directory, ending with "/". */
    public static String getCacheDir() {
        return getAppContext().getCacheDir().getAbsolutePath() + "/";
    }

    /** Opens the login screen from {@code activity} (its result comes back under request code 28672). */
    public static void login(Activity activity) {
        if (activity == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(activity, com.torbedor.iReader.account.Login.ui.LoginActivity.class);
        intent.putExtra("LauncherBy", com.torbedor.iReader.account.LauncherByType.Person);
        activity.startActivityForResult(intent, 28672);
    }
}
