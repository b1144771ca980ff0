package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.online.ui.ActivityWeb;

/**
 * Opens the app's online pages (store, account, recommendations) by URL in the web screen.
 */
public final class EntranceRouter {

    private EntranceRouter() {
    }

    /** Opens {@code url} in the web screen; {@code finishCaller} closes {@code activity} after. */
    public static void openUrl(Activity activity, String url, boolean finishCaller) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }

    /**
     * Opens the online page {@code url}. {@code title} is the title asked for; the web screen
     * shows the page's own, so it is not used.
     */
    public static void startOnlineUrl(Activity activity, String url, String title) {
        openUrl(activity, url, false);
    }

    /** As {@link #openUrl(Activity, String, boolean)}, the caller kept open. */
    public static void openUrl(Activity activity, String url) {
        openUrl(activity, url, false);
    }

    /** As {@link #openUrl(Activity, String, boolean)}; {@code animate} is kept for the callers' form. */
    public static void openUrl(Activity activity, String url, boolean finishCaller, boolean animate) {
        openUrl(activity, url, finishCaller);
    }
}
