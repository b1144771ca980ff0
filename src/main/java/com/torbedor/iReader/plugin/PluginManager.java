package com.torbedor.iReader.plugin;

import android.content.Context;

/**
 * Installs and looks after the app's plugins. This build ships no plugin package (no ad plugin),
 * so there is nothing to install or to clean up after a crash.
 */
public class PluginManager {

    /** Installs the bundled ad plugin; none is bundled, so nothing happens. */
    public static void installAdPlugin() {
    }

    /** Called from the crash handler to drop plugins that may have caused the crash; none loaded. */
    public static void onCrash(Context context) {
    }
}
