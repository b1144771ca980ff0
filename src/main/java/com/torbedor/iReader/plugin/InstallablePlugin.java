/*
 * Wraps a plugin id and answers installation checks through PluginManager's static lookups, keyed
 * by that id.
 */
package com.torbedor.iReader.plugin;

/**
 * A plugin known by its id, as handed out by {@link PluginFactory#createPlugin(String)}.
 */
public class InstallablePlugin {

    private final String id;

    public InstallablePlugin(String id) {
        this.id = id;
    }

    /**
     * Whether the plugin is installed in at least version {@code minVersion} (0 = any);
     * {@code checkFile} asks to also check that its package file is present, which
     * {@link PluginManager#isInstall(String)} always does.
     */
    public boolean isInstall(double minVersion, boolean checkFile) {
        // Both conditions must hold, and the version is looked up only when the plugin is
        // installed. For example, installed version 2.5 passes a minVersion of 2 but fails one of
        // 3.
        return PluginManager.isInstall(id) && PluginManager.getVersion(id) >= minVersion;
    }
}
