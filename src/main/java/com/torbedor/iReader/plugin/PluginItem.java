/*
 * Checks whether one plugin needs an update: true only when PluginManager finds it installed and
 * its recorded version is below the given newest version.
 */
package com.torbedor.iReader.plugin;

/** A plugin as a list of plugins shows it: its id and whether an update for it is out. */
public class PluginItem {

    public final String mId;

    public PluginItem(String pluginId) {
        mId = pluginId;
    }

    /** True when the plugin is installed in a version older than {@code newestVersion}. */
    public boolean hasUpdate(double newestVersion) {
        return PluginManager.isInstall(mId) && PluginManager.getVersion(mId) < newestVersion;
    }
}
