/*
 * Adds nothing to InstallablePlugin beyond its own type; it keeps the id it is built with.
 */
package com.torbedor.iReader.plugin;

/**
 * The older dictionary plugin ("plugin_dict"): a word database in the plugin's folder that the
 * app's dictionary ({@link com.torbedor.iReader.dict.DictWrapper}) reads once it is installed.
 */
public class DictPlugin extends InstallablePlugin {

    public DictPlugin(String pluginId) {
        super(pluginId);
    }
}
