/*
 * Wraps IntentFilter construction so a receiver can be registered for one action or several in a
 * single call.
 */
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
        // A single String argument picks this overload rather than the varargs one, under Java's
        // overload resolution.
        return new IntentFilter(action);
    }


    /**
     * @return a filter that matches any of the given actions
     */
    public static IntentFilter getIntentFilter(String... actions) {
        // An empty varargs array gives a filter with no actions, which matches no broadcast.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
