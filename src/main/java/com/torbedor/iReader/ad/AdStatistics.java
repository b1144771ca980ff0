package com.torbedor.iReader.ad;

import android.content.Context;

import java.util.TimeZone;

/**
 * Splash-ad statistics: whether the splash ad is allowed and how many splash ads were shown on the
 * current (local) day, counted in memory for the running process.
 */
public final class AdStatistics {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static long day = -1;
    private static int splashShowsToday;

    private AdStatistics() {
    }

    /** Called when the shelf resumes: starts a new daily count when the day has changed. */
    public static synchronized void init(Context context) {
        rollDay();
    }

    /**
     * Whether a splash ad may be requested. It is allowed by default; the server switch that can
     * turn it off comes with the server config in a later issue.
     */
    public static boolean isEnabled() {
        return true;
    }

    /** Counts one splash ad shown today. */
    public static synchronized void onSplashShow() {
        rollDay();
        splashShowsToday++;
    }

    private static void rollDay() {
        long now = System.currentTimeMillis();
        long today = (now + TimeZone.getDefault().getOffset(now)) / DAY;
        if (today != day) {
            day = today;
            splashShowsToday = 0;
        }
    }
}
