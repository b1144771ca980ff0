/*
 * Collects device, display, memory, network and SIM facts for reports and layout. Apart from the
 * Build strings held in static fields, each value is read from the platform on every call.
 * getBaseParams bundles several of them with Device's channel, version and network type into one
 * parameter map. The display helpers fall back to the application context from APP when no
 * activity is given. The telephony helpers turn any runtime failure into an empty string, so
 * callers never handle exceptions.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Facts about the device that go into reports.
 */
public final class DeviceInfor {

    /** Maker's brand, e.g. "google". */
    public static final String mBrand = Build.BRAND;
    /** Model name, e.g. "Pixel 7". */
    public static final String mModelNumber = Build.MODEL;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DeviceInfor() {
    }

    /**
     * @return a new, modifiable map of the basic report parameters: brand, model, os (Android
     * release), sdk, screen ({@code <width>x<height>} in pixels), net (see Device.getNetType),
     * channel, version and package
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        // The metrics follow the current orientation, so "screen" swaps after rotation:
        // "1080x2400" in portrait becomes "2400x1080" in landscape.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A fresh map on each call, so a caller may add its own keys without affecting other
        // callers.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("brand", mBrand);
        params.put("model", mModelNumber);
        params.put("os", Build.VERSION.RELEASE);
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        params.put("net", String.valueOf(Device.getNetType()));
        params.put("channel", Device.CHANNEL_ID);
        params.put("version", Device.APP_UPDATE_VERSION);
        params.put("package", context.getPackageName());
        return params;
    }

    /** Height of the display in pixels (the current orientation). */
    public static int DisplayHeight() {
        return APP.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    /** Width of the display in pixels (the current orientation). */
    public static int DisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of {@code activity}'s display in pixels (the current orientation). */
    public static int DisplayHeight(android.app.Activity activity) {
        // A null activity falls back to the application context's metrics.
        return activity == null ? DisplayHeight() : activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** Width of {@code activity}'s display in pixels (the current orientation). */
    public static int DisplayWidth(android.app.Activity activity) {
        return activity == null ? DisplayWidth() : activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the system navigation bar in pixels, 0 when the system has none. */
    public static int getNavigationBarHeight(android.app.Activity activity) {
        if (activity == null) {
            return 0;
        }
        android.content.res.Resources res = activity.getResources();
        // Looks up the framework's own dimension by name. getIdentifier answers 0 when no such
        // resource exists, and the next line maps that to 0. The value is the configured size; it
        // does not tell whether the bar is shown right now.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Whether the system lets the app draw under the system bars (Android 4.4 and later). */
    public static boolean isCanImmersive(Context context) {
        // Only the SDK level decides; the context is not consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Whether the device is low on memory now, or its apps get little memory (64 MB or less). */
    public static boolean isLowMemory(android.app.Activity activity) {
        // The activity must not be null, since it is used before any check.
        android.app.ActivityManager am = (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // getMemoryClass is the per-app heap limit in megabytes. A limit of 64 counts as low even
        // when the system is not low on memory; a limit of 128 with lowMemory false gives false.
        return info.lowMemory || am.getMemoryClass() <= 64;
    }

    /** Android release, e.g. "15". */
    public static final String mAndroidVersion = Build.VERSION.RELEASE;

    /**
     * The connection in use: "wifi", the mobile access point name (e.g. "cmnet") or else the
     * network type name in lower case, and "none" when offline.
     */
    public static String getNetAndApnType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both end as "none" below.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For mobile connections the extra info carries the access point name; when it is null or
        // empty the type name is used instead, and String.valueOf turns a null type name into
        // "null". Lower-casing with Locale.US keeps the result independent of the user's language,
        // e.g. "CMNET" becomes "cmnet".
        String apn = info.getExtraInfo();
        return (apn != null && !apn.isEmpty() ? apn : String.valueOf(info.getTypeName())).toLowerCase(Locale.US);
    }

    /** The type of the connection in use now (ConnectivityManager.TYPE_*), -1 when offline. */
    public static int getNetTypeImmediately(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Asked fresh on every call; a network that exists but is not connected also gives -1.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    /** The phone's IMEI, or "" when the system does not give it to the app (Android 10 and later). */
    public static String getOriginIMEI() {
        // Any RuntimeException, such as a SecurityException when the phone-state permission is
        // missing, ends as "".
        try {
            TelephonyManager manager = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The device id sent with account requests: the IMEI, or "" when it is not available. */
    public static String getIMEI() {
        return getOriginIMEI();
    }

    /**
     * The SIM's carrier from its MCC+MNC: "0" China Mobile, "1" China Unicom, "3" China Telecom,
     * "" for any other or no SIM.
     */
    public static String getSimType() {
        // Reads the operator code fresh on each call; a failure to reach the telephony service is
        // treated like having no SIM.
        String operator;
        try {
            TelephonyManager manager = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            operator = manager == null ? null : manager.getSimOperator();
        } catch (RuntimeException e) {
            operator = null;
        }
        if (operator == null) {
            return "";
        }
        // Matching is exact on the whole code string; any code not listed gives "".
        switch (operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "0";
            case "46001": case "46006": case "46009":
                return "1";
            case "46003": case "46005": case "46011":
                return "3";
            default:
                return "";
        }
    }

    /** -1 when there is no connected network, else the active network's type (see Device.getNetType). */
    public static int getNetType(Context context) {
        // The context is not used; the value comes from Device.
        return Device.getNetType();
    }
}
