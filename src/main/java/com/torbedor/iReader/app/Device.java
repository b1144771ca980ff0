/*
 * Works out the channel, the inner version and the push tag from defaults, the package's version
 * code and optional debug overrides. apply recomputes all three together, so they never disagree.
 * init and setDebugOverrides both end in apply, and the version code is read through APP's
 * context. The network type is queried from ConnectivityManager on every call and never cached.
 * getEventDeviceInfo builds a URL-encoded query string from it and the identity fields.
 */
package com.torbedor.iReader.app;
import android.os.Build;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's identity as sent to servers (channel, version, push tag) and the current network
 * type. The debug settings (DebugConfig) can override the channel and the version.
 */
public final class Device {

    /** Channel this build is distributed through. */
    static final String DEFAULT_CHANNEL = "1000";
    /** Inner version (a whole number) used when the package's version code cannot be read. */
    static final String DEFAULT_VERSION = "1";

    /** Channel id sent with requests and analytics. */
    public static String CHANNEL_ID = DEFAULT_CHANNEL;
    /** Same value as {@link #CHANNEL_ID}; the debug settings screen shows it. */
    public static String channelId = DEFAULT_CHANNEL;
    /** App inner version, a whole number: the package's version code unless the debug settings override it. */
    public static String APP_UPDATE_VERSION = DEFAULT_VERSION;
    /** Tag the push service files this device under: {@code <channel>_<version>}. */
    public static String pushTag = DEFAULT_CHANNEL + "_" + DEFAULT_VERSION;

    /** The platform sent in the p2 parameter of share links. */
    public static final String PLATFORM_REQUEST = "android";

    /**
     * Set only through setDebugOverrides; apply treats null or empty as the default.
     */
    private static String debugChannel;
    private static String debugVersion;

    private Device() {
    }

    /** Reads the version from the package and recomputes the channel and push tag. */
    public static void init() {
        apply();
    }

    /** Called by DebugConfig.reload: a null or empty value means "no override". */
    static void setDebugOverrides(String channel, String version) {
        debugChannel = channel;
        debugVersion = version;
        apply();
    }

    private static void apply() {
        // Example: debugChannel null with version code 57 gives CHANNEL_ID 1000,
        // APP_UPDATE_VERSION 57 and pushTag 1000_57.
        String channel = TextUtils.isEmpty(debugChannel) ? DEFAULT_CHANNEL : debugChannel;
        CHANNEL_ID = channel;
        channelId = channel;
        APP_UPDATE_VERSION = TextUtils.isEmpty(debugVersion) ? packageVersion() : debugVersion;
        // Recomputed last, so it always joins the two values just set.
        pushTag = CHANNEL_ID + "_" + APP_UPDATE_VERSION;
    }

    private static String packageVersion() {
        Context context = APP.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A version code of 0 or less counts as unreadable. A null app context throws inside
            // the try and is caught, so both cases give DEFAULT_VERSION.
            if (info.versionCode > 0) {
                return String.valueOf(info.versionCode);
            }
        } catch (Exception e) {
            // not installed as a package (e.g. under a test runner): use the default
        }
        return DEFAULT_VERSION;
    }

    /**
     * @return -1 when there is no connected network, otherwise the ConnectivityManager type of the
     * active network (ConnectivityManager.TYPE_MOBILE, TYPE_WIFI, ...)
     */
    public static int getNetType() {
        ConnectivityManager manager = (ConnectivityManager) APP.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both leave info null.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Both a disconnected network and no active network give -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /** Same as {@link #getNetType()}. */
    public static int getNetworkType() {
        return getNetType();
    }

    /**
     * @return the device part of an analytics event, as URL query parameters:
     * {@code brand, model, os, net, channel, version}
     */
    public static String getEventDeviceInfo() {
        // Text values are URL-encoded and net is a plain number. Offline, the string reads net=-1,
        // and a model such as "A B" becomes A+B.
        return "brand=" + encode(DeviceInfor.mBrand)
                + "&model=" + encode(DeviceInfor.mModelNumber)
                + "&os=" + encode(android.os.Build.VERSION.RELEASE)
                + "&net=" + getNetType()
                + "&channel=" + encode(CHANNEL_ID)
                + "&version=" + encode(APP_UPDATE_VERSION);
    }

    static String encode(String value) {
        try {
            // null becomes an empty value. Spaces become + and other unsafe bytes become %XX
            // escapes of their UTF-8 encoding.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Tag of this device model, part of per-device file names and requests. */
    public static final String DEVICE_TAG = (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll("[^A-Za-z0-9_]", "");
}
