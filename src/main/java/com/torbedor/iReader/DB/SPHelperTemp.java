package com.torbedor.iReader.DB;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * Short-lived app state (last tab, home-key time, one-off flags): a process-wide wrapper around a
 * SharedPreferences file kept apart from the settings in {@link SPHelper}.
 */
public class SPHelperTemp extends SPHelper {

    private static final String PREFS_NAME = "ireader_temp";

    private static volatile SPHelperTemp instance;

    private SPHelperTemp(Context context) {
        super(context, PREFS_NAME);
    }

    public static SPHelperTemp getInstance() {
        if (instance == null || instance.context != APP.getAppContext()) {
            synchronized (SPHelperTemp.class) {
                if (instance == null || instance.context != APP.getAppContext()) {
                    instance = new SPHelperTemp(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    /** A float stored with {@link #seFloat(String, float)}. */
    public float getFloat(String key, float defValue) {
        return Float.intBitsToFloat(getInt(key, Float.floatToIntBits(defValue)));
    }

    /** Stores a float (as its bits). */
    public void seFloat(String key, float value) {
        setInt(key, Float.floatToIntBits(value));
    }
}
