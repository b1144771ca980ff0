package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.dync.DyncPlugin;

/**
 * Opens a link from the screen in front: a web page in the app's web screen, any other link
 * (plugin pages, other apps) through {@link DyncPlugin}.
 */
public final class UrlRouter {

    private UrlRouter() {
    }

    /**
     * Opens {@code url}; {@code from} names where the link was tapped (passed as the "from"
     * extra, left out when empty). Nothing happens without a URL or a screen in front.
     */
    public static void openUrl(String url, String from) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            EntranceRouter.openUrl(activity, url, false);
            return;
        }
        Bundle extras = null;
        if (!TextUtils.isEmpty(from)) {
            extras = new Bundle();
            extras.putString("from", from);
        }
        DyncPlugin.openUrl(activity, url, extras);
    }
}
