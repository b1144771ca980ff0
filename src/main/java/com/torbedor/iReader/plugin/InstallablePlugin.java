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
     * {@code checkFile} asks to also check that its package file is present. Both come down to
     * {@link PluginManager#isInstall(String)}, since no plugin versions or files exist here.
     */
    public boolean isInstall(double minVersion, boolean checkFile) {
        return PluginManager.isInstall(id);
    }
}
