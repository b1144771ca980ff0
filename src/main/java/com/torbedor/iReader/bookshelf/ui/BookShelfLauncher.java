/*
 * Routes a launch intent to the bookshelf and then to whatever its data URI names. start forwards
 * the intent, data and extras included, to ActivityBookShelf; once that activity is ready it calls
 * launch, which hands its own intent to handleIntent. handleIntent picks one target from the URI:
 * a web page in a WebFragment on the shelf's cover fragment manager, a .txt file in the text
 * reader, or otherwise a log line. The two install methods start plugin installation.
 */
package com.torbedor.iReader.bookshelf.ui;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.Entrance.Plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * Starts the bookshelf and passes it what the app was launched with. A launch intent carries a
 * data URI: a web link (http/https) is opened in a {@link WebFragment} over the shelf; a
 * "splash://" URI (set by the splash ad) carries its link in the "data" extra and is treated the
 * same way. A local text file ("file://...txt") opens in the text reader; other URIs are not
 * handled yet (their readers are not in the build).
 */
public class BookShelfLauncher {

    private static final String TAG = "BookShelfLauncher";

    private BookShelfLauncher() {
    }

    /**
     * True when the app was started to open something rather than from the launcher.
     */
    public static boolean isLaunchedByIntent(Intent intent) {
        return intent != null && intent.getData() != null;
    }

    /**
     * Opens the bookshelf with {@code intent}'s data and extras, reusing a shelf already running.
     */
    public static void start(Activity activity, Intent intent) {
        // The incoming intent is copied so that its data and extras reach the shelf without
        // changing the caller's intent object.
        Intent shelf = new Intent(intent);
        shelf.setClass(activity, ActivityBookShelf.class);
        // CLEAR_TOP with SINGLE_TOP clears activities above a running shelf and delivers the
        // intent to it through onNewIntent, rather than stacking a second shelf.
        shelf.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(shelf);
    }

    /**
     * Handles the shelf activity's own launch intent; used once the shelf (and the new-user guide,
     * if any) is ready.
     */
    public static void launch(Activity activity) {
        handleIntent(activity, activity.getIntent());
    }

    /**
     * Opens what {@code intent}'s data URI points to in the shelf activity.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        // Only the shelf activity owns the cover fragment manager used below, so any other
        // activity, or an intent without data, is ignored.
        if (!isLaunchedByIntent(intent) || !(activity instanceof ActivityBookShelf)) {
            return;
        }
        Uri uri = intent.getData();
        String url = uri.toString();
        // For a splash URI the address comes from the "data" extra and may be null. A null or
        // non-web value then falls to the log branch, because the splash scheme never matches
        // "file".
        if ("splash".equals(uri.getScheme())) {
            url = intent.getStringExtra("data");
        }
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            ((ActivityBookShelf) activity).getCoverFragmentManager().startFragment(WebFragment.newInstance(bundle));
        } else if ("file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().toLowerCase(java.util.Locale.ROOT).endsWith(".txt")) {
            // The extension check above ignores case (ROOT locale), so /sdcard/Book.TXT opens, and
            // the reader is given the path exactly as written.
            Intent reader = new Intent(activity, Activity_BookBrowser_TXT.class);
            reader.putExtra("FilePath", uri.getPath());
            activity.startActivity(reader);
        } else {
            LOG.I(TAG, "launch data not handled: " + uri);
        }
    }


    /** A PDF needs the PDF plugin, which is not installed: starts its installation. */
    public static void showInstallPdfPlugin() {
        // Starts from whichever activity APP reports as current, not from a passed-in shelf
        // activity.
        Plugin.startPluginPDF(APP.getCurrActivity());
    }

    /** An Office document needs the Office plugin, which is not installed: offers its install. */
    public static void showInstallOfficePlugin() {
        com.torbedor.iReader.plugin.PluginManager.offerInstall("plugin_office", null);
    }
}
