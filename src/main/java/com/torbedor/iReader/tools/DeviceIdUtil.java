/*
 * Gives one id string per device. It prefers the system's ANDROID_ID and otherwise makes a random
 * UUID once and stores it, so later calls return the same value.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id for this device, used to tell devices apart in local keys.
 */
public final class DeviceIdUtil {

    private static final String PREFS = "device_id";
    private static final String KEY_ID = "id";

    private DeviceIdUtil() {
    }

    /**
     * The system's ANDROID_ID; when there is none, a random id made once and kept in the
     * SharedPreferences file "device_id".
     */
    public static synchronized String getDeviceId(Context context) {
        // A missing or empty ANDROID_ID falls through to the stored id.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_ID, null);
        // The UUID is made only when nothing is stored yet, and the method is synchronized, so two
        // callers can't each make and store a different id.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // apply() writes asynchronously, but the preferences object holds the new value in
            // memory at once, so the next call already sees it.
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
