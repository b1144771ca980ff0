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

    /**
     * Whether the plugin {@code pluginId} is installed. This build bundles and downloads no plugin
     * packages, so the answer is always false.
     */
    public static boolean isInstall(String pluginId) {
        return false;
    }


    /**
     * Loads the newest installed version of diff plugin {@code pluginId} so its classes can be
     * used; no plugin package is installed in this build, so there is nothing to load.
     */
    public static void loadLastVersionDiffPlugin(String pluginId) {
    }
}
