package com.torbedor.iReader.Entrance;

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
}
