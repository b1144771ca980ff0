/*
 * Entry points into plugins: createPlugin picks the plugin class for an id. The launchSearchPlugin
 * overloads all funnel into the Bundle form, which copies the arguments and adds the caller code
 * under "from". It then opens the search screen through DyncPlugin.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.DyncPlugin;

/**
 * Hands out plugins by id and opens the screens that plugins provide, such as the search screen
 * of the search plugin.
 */
public class PluginFactory {

    /** The search plugin and its screen. */
    public static final String SEARCH_PLUGIN = "pluginwebdiff_search";
    public static final String SEARCH_SCREEN = "SearchFragment";

    private PluginFactory() {
    }

    /** The plugin with the id {@code pluginId} (e.g. "plugin_office"), installed or not. */
    public static InstallablePlugin createPlugin(String pluginId) {
        // Only the two dictionary ids get their own classes; every other id, unknown ones
        // included, gets a plain InstallablePlugin.
        if ("plugin_dict2".equals(pluginId)) {
            return new PluginManager2(pluginId);
        }
        if ("plugin_dict".equals(pluginId)) {
            return new DictPlugin(pluginId);
        }
        return new InstallablePlugin(pluginId);
    }

    /**
     * Opens the search screen; {@code from} says which screen asked (1 bookshelf, 2 book store,
     * 3 other pages), passed on as "from".
     */
    public static void launchSearchPlugin(Activity activity, int from) {
        launchSearchPlugin(activity, from, null);
    }

    /** As {@link #launchSearchPlugin(Activity, int)}, with {@code keyword} filled in ("keyWord"). */
    public static void launchSearchPlugin(Activity activity, int from, String keyword) {
        Bundle args = new Bundle();
        if (keyword != null) {
            args.putString("keyWord", keyword);
        }
        launchSearchPlugin(activity, args, from);
    }

    /** As {@link #launchSearchPlugin(Activity, int, String)}, the search screen given {@code args} (keyword under "keyWord"). */
    public static void launchSearchPlugin(Activity activity, Bundle args, int from) {
        // Copying leaves the caller's Bundle unchanged when "from" is added; null args start from
        // an empty Bundle.
        Bundle searchArgs = args == null ? new Bundle() : new Bundle(args);
        searchArgs.putInt("from", from);
        // The screen is addressed as the plugin's folder path followed by "/SearchFragment".
        DyncPlugin.startFragment(activity, DyncPlugin.getPluginPath(SEARCH_PLUGIN) + "/" + SEARCH_SCREEN, searchArgs);
    }
}
