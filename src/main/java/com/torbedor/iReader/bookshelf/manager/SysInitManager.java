package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

/**
 * The system-init request (server settings fetched once the shelf is up). The shelf asks for it on
 * every resume; only the first call of a process counts. The request itself and the handling of
 * its answer (ServerConfigHandler) come with the HTTP layer in a later issue: until then the
 * accepted URL is only remembered.
 */
public final class SysInitManager {

    private static String requestedUrl;

    private SysInitManager() {
    }

    /** Accepts the first non-empty init URL of the process; later calls are ignored. */
    public static synchronized void requestInit(String url) {
        if (requestedUrl != null || TextUtils.isEmpty(url)) {
            return;
        }
        requestedUrl = url;
    }
}
