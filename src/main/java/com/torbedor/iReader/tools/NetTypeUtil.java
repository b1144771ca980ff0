package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;

/**
 * Network state helpers.
 */
public final class NetTypeUtil {

    private NetTypeUtil() {
    }

    /**
     * True if a network is connected. When the state cannot be read (no ACCESS_NETWORK_STATE
     * permission) it answers true, so requests are still tried.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) APP.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }
}
