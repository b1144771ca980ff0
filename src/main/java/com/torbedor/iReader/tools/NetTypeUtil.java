/*
 * Reads the active network from ConnectivityManager. One method answers connected or not; the
 * other names the network type.
 */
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
        // A missing ACCESS_NETWORK_STATE permission makes getActiveNetworkInfo throw
        // SecurityException, which is caught below.
        try {
            ConnectivityManager cm = (ConnectivityManager) APP.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the service the state can't be read, so it answers true, as in the
            // permission case.
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Null info means no active network.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * The name of the connected network: "WIFI", "2G" to "5G" for mobile data, else the system's
     * name of the network type; null when no network is connected or the state cannot be read.
     */
    public static String getNetTypeName(Context context) {
        // Unlike isNetworkAvailable, this takes the caller's context and answers null, not a
        // guess, when the state can't be read.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            // Wi-Fi is checked first, so a connection that is both Wi-Fi and mobile never reaches
            // the subtype mapping.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                // Other types, Ethernet for example, come back under the system's own name.
                return info.getTypeName();
            }
            // The named subtypes give 2G, 4G or 5G. Every other subtype, unknown ones included,
            // counts as 3G.
            switch (info.getSubtype()) {
                case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
                case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
                case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
                case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
                case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case android.telephony.TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "3G";
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /** As {@link #isNetworkAvailable()}. */
    public static boolean isConnected() {
        return isNetworkAvailable();
    }
}
