package com.torbedor.iReader.app;

import android.content.IntentFilter;

/**
 * Builds intent filters for the app's broadcast actions.
 */
public final class ACTION {

    private ACTION() {
    }

    /**
     * @return a filter that matches exactly the given action
     */
    public static IntentFilter getIntentFilter(String action) {
        return new IntentFilter(action);
    }
}
