// Stand-in for the Reyun TrackingIO SDK's common module: no vendor jar is served here; logs to logcat and checks permissions through Android.
package com.reyun.tracking.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/** Logging and permission checks for the tracking code. */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static void logDebug(String tag, String message) {
        if (DebugMode.enabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /** Whether this app holds {@code permission}; false without a context. */
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
