package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * Starts the installation or update of plugins the user asked for. This build has no plugin
 * packages to install, so the user is told the feature is not available.
 */
public final class Plugin {

    private Plugin() {
    }

    /** Installs or updates the PDF plugin. */
    public static void startPluginPDF(Activity activity) {
        if (activity != null) {
            APP.showToast(R.string.feature_not_available);
        }
    }
}
