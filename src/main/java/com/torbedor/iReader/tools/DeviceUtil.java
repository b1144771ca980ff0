/*
 * Reads the phone's own line number under a runtime permission check. Every failure path returns
 * "" instead of null or an exception.
 */
package com.torbedor.iReader.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/** Device facts the app may read with the user's permission. */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** The phone's own number, or "" without READ_PHONE_STATE or when the SIM does not give it. */
    public static String getPhoneNumber(Context context) {
        // A null context and a missing permission both end here before TelephonyManager is
        // touched.
        if (context == null || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            if (number == null) {
                return "";
            }
            // Only a leading "+86" is cut off, so "+86123" gives "123". Any other number is
            // returned as it is.
            return number.startsWith("+86") ? number.substring(3) : number;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
