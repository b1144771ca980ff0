package com.torbedor.iReader.Entrance;

import com.torbedor.iReader.plugin.dync.DyncPlugin;
import android.os.Bundle;
import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginManager;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * Starts the installation or update of plugins the user asked for.
 */
public final class Plugin {

    private Plugin() {
    }

    /** Installs or updates the PDF plugin and tells the user how it went. */
    public static void startPluginPDF(Activity activity) {
        if (activity != null) {
            APP.showToast(PluginManager.install("pluginwebdiff_pdf") ? R.string.plugin_installed : R.string.plugin_install_fail);
        }
    }

    /** Installs or updates the dictionary plugin and tells the user how it went. */
    public static void startPluginDICT(Activity activity) {
        if (activity != null) {
            APP.showToast(PluginManager.install("plugin_dict2") ? R.string.plugin_installed : R.string.plugin_install_fail);
        }
    }

    /**
     * Opens the font store of the font plugin ({@code args} may be null; {@code from} says which
     * screen asked, passed on as "from"); a plugin not installed is offered for install first.
     */
    public static void startFont(Activity activity, Bundle args, int from) {
        Bundle pageArgs = args == null ? new Bundle() : new Bundle(args);
        pageArgs.putInt("from", from);
        DyncPlugin.startFragment(activity, DyncPlugin.getPluginUri("pluginwebdiff_font") + "/FontListFragment", pageArgs);
    }
}
