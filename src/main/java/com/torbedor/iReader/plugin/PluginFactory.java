package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * Hands out plugins by id and opens the screens that plugins provide. No plugin package is part of
 * this build (see {@link PluginManager}), so no plugin is installed and the search screen, which
 * a plugin would provide, is not available.
 */
public class PluginFactory {

    private PluginFactory() {
    }

    /** The plugin with the id {@code pluginId} (e.g. "plugin_office"), installed or not. */
    public static InstallablePlugin createPlugin(String pluginId) {
        return new InstallablePlugin(pluginId);
    }

    /**
     * Opens the search screen; {@code from} says which screen asked (1 bookshelf, 2 book store).
     * The search plugin is not in this build, so the user is told so.
     */
    public static void launchSearchPlugin(Activity activity, int from) {
        launchSearchPlugin(activity, from, null);
    }

    /** As {@link #launchSearchPlugin(Activity, int)}, with {@code keyword} filled in. */
    public static void launchSearchPlugin(Activity activity, int from, String keyword) {
        if (activity == null) {
            return;
        }
        APP.showToast(R.string.feature_not_available);
    }

    /** As {@link #launchSearchPlugin(Activity, int, String)}, the keyword read from {@code args} ("keyWord"). */
    public static void launchSearchPlugin(Activity activity, Bundle args, int from) {
        launchSearchPlugin(activity, from, args == null ? null : args.getString("keyWord"));
    }
}
