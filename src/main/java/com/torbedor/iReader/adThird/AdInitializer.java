/*
 * Passes the app context to TTAdManagerHolder only once IreaderApplication has set it, so an
 * earlier call does nothing.
 */
package com.torbedor.iReader.adThird;

import com.torbedor.iReader.app.APP;

/**
 * Starts the third-party ad SDK when a screen first needs ads (the reader does so once, a while
 * after a book opens). Starting it again does nothing.
 */
public final class AdInitializer {

    private AdInitializer() {
    }

    public static void init() {
        if (APP.getAppContext() != null) {
            TTAdManagerHolder.init(APP.getAppContext());
        }
    }
}
