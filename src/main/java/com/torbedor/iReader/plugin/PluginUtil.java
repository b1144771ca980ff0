/*
 * Static helpers for plugin locations and versions: the folder comes from DyncPlugin, and the
 * version compares the package this build carries with what PluginManager reports as installed.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.plugin.standin.PluginStandIn;

/** Where plugins live and which of their versions can be had. */
public final class PluginUtil {

    private PluginUtil() {
    }

    /** The folder plugin {@code pluginId} is (or would be) installed in, ending with "/". */
    public static String getPlugDir(String pluginId) {
        return DyncPlugin.getPluginPath(pluginId) + "/";
    }

    /**
     * The newest version of {@code pluginId} that can be installed: that of the package this
     * build carries, or the installed one when it is newer; 0 when neither exists.
     */
    public static double getPluginNewestVersion(String pluginId) {
        // Example: carried 3.0 and installed 2.5 give 3.0; a plugin that PluginStandIn does not
        // provide counts its carried version as 0, so only the installed one can win.
        double carried = PluginStandIn.provides(pluginId) ? PluginStandIn.VERSION : 0;
        return Math.max(carried, PluginManager.getVersion(pluginId));
    }
}
