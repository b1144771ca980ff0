/*
 * Mirrors the debug preferences into public statics and pushes the channel, version and host into
 * Device and URL. Until reload runs, the statics keep their production defaults. reload reads
 * through APP's context, so it must run after setAppContext.
 */
package com.torbedor.iReader.app;

import android.content.SharedPreferences;

/**
 * Developer settings, saved by the debug settings screen (DgConfigPresenter) in the preferences
 * file {@value #SP_NAME}: the server environment, a channel and version override, and a custom
 * server host that URL switches every address to.
 */
public final class DebugConfig {

    static final String SP_NAME = "com.torbedor.iReader.dg.SP";
    static final String KEY_URL_TYPE = "com.torbedor.iReader.UrlType";
    static final String KEY_CONFIGURE = "com.torbedor.iReader.configure";
    static final String KEY_CHANNEL = "com.torbedor.iReader.channel";
    static final String KEY_VERSION = "com.torbedor.iReader.innerversion";
    static final String KEY_CUSTOM_HOST = "com.torbedor.iReader.custom_host";

    /** Server environment chosen: 1 grey (灰度), 2 simulation (仿真), 3 production (正式). */
    public static int urlType = 3;
    /** Number of the simulation configuration (used with urlType 2). */
    public static int configure = 0;
    /** Environment in effect: urlType when it is 1..3, else 3 (production). */
    public static int env = 3;

    private DebugConfig() {
    }

    /** Reads the settings again and applies them to Device and URL. */
    public static void reload() {
        // Preferences are read again on every call, so values saved by the settings screen take
        // effect at the next reload.
        SharedPreferences sp = APP.getAppContext().getSharedPreferences(SP_NAME, APP.getPreferenceMode());
        urlType = sp.getInt(KEY_URL_TYPE, 3);
        // urlType keeps the stored number while env falls back to production: a stored 0 or 7
        // gives env 3.
        env = urlType >= 1 && urlType <= 3 ? urlType : 3;
        configure = sp.getInt(KEY_CONFIGURE, 0);
        // Absent keys give null, which Device treats as no override.
        Device.setDebugOverrides(sp.getString(KEY_CHANNEL, null), sp.getString(KEY_VERSION, null));
        // Receives null when no custom host is saved.
        URL.rebuild(sp.getString(KEY_CUSTOM_HOST, null));
        // KEY_TOPIC is declared below but is a compile-time constant, so its place in the class
        // does not matter here.
        topicType = sp.getInt(KEY_TOPIC, 3);
    }

    static final String KEY_TOPIC = "com.torbedor.iReader.topic";

    /** Topic (选题) server chosen: 1 debug, 3 production. */
    public static int topicType = 3;

    /** The developer entries are unlocked (many quick taps on the diagnosis screen's system version). */
    public static boolean debugEnabled;
}
