package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Short-lived app state (last tab, home-key time, one-off flags): a process-wide wrapper around a
 * SharedPreferences file kept apart from the settings in {@link SPHelper}.
 */
public class SPHelperTemp {

    private static final String PREFS_NAME = "ireader_temp";

    private static volatile SPHelperTemp instance;

    private final SharedPreferences prefs;

    /** The application context this instance works in; a new one is made for another. */
    private final Context context;

    private SPHelperTemp(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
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

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
