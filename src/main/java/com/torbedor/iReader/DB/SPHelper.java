package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Persistent app settings: a process-wide wrapper around one SharedPreferences file.
 */
public class SPHelper {

    private static final String PREFS_NAME = "ireader_settings";

    private static volatile SPHelper instance;

    private final SharedPreferences prefs;

    /** The application context this instance works in; a new one is made for another. */
    final Context context;

    SPHelper(Context context, String prefsName) {
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static SPHelper getInstance() {
        if (instance == null || instance.context != APP.getAppContext()) {
            synchronized (SPHelper.class) {
                if (instance == null || instance.context != APP.getAppContext()) {
                    instance = new SPHelper(APP.getAppContext(), PREFS_NAME);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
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

    /** Whether the reader shows the ideas of other readers in the text. */
    public void setIdeaSwitch(boolean on) {
        setBoolean("idea_switch", on);
    }
}
