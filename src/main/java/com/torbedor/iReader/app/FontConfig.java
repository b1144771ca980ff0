/*
 * Keeps one preferences entry per font family, whose value is the JSON text of an object with
 * "path" and "invalidity". The single instance is built lazily on the application context from
 * APP. add writes the same keys that contains reads.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fonts installed into the app, by font family: each entry keeps the font file's path and an
 * "invalidity" value. Stored in its own preferences file.
 */
public final class FontConfig {

    static final String SP_NAME = "com.torbedor.iReader.fontconfig";

    private static FontConfig instance;

    private final SharedPreferences preferences;

    private FontConfig(Context context) {
        preferences = context.getSharedPreferences(SP_NAME, APP.getPreferenceMode());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; APP must already hold
     * the context.
     */
    public static synchronized FontConfig getInstance() {
        if (instance == null) {
            instance = new FontConfig(APP.getAppContext());
        }
        return instance;
    }

    /** @return whether a font of this family has been added */
    public boolean contains(String fontFamily) {
        // A null family is reported as absent without touching the preferences.
        return fontFamily != null && preferences.contains(fontFamily);
    }

    /** Adds (or replaces) the font of a family. */
    public void add(String fontFamily, String path, int invalidity) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("path", path);
            entry.put("invalidity", invalidity);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // apply writes to disk asynchronously, but the in-memory value is visible at once, so a
        // following contains already sees the family. Adding a family again overwrites its entry.
        preferences.edit().putString(fontFamily, entry.toString()).apply();
    }
}
