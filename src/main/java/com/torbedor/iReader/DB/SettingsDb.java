package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Per-book reader settings (key = book id, value = the settings as text).
 */
public class SettingsDb {

    private static final String FILE = "book_settings";
    private static volatile SettingsDb instance;

    private final SharedPreferences prefs;

    private SettingsDb(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static SettingsDb getInstance() {
        if (instance == null) {
            synchronized (SettingsDb.class) {
                if (instance == null) {
                    instance = new SettingsDb(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Drops the settings stored for the book. */
    public void delete(String bookId) {
        prefs.edit().remove(bookId).apply();
    }
}
