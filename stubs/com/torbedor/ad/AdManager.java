// Stand-in for the ad plugin's AdManager: the ad plugin is not served here; reports nothing.
package com.torbedor.ad;

import android.content.Context;

import java.util.Map;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void enableDebug() {
    }

    public void report(Context context, int type, Map<String, String> params) {
    }

    /** Forgets the ads loaded so far; nothing is loaded here. */
    public static void reset() {
    }
}
