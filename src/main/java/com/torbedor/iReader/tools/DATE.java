/*
 * Date arithmetic on epoch milliseconds, done in the device's default time zone through Calendar.
 */
package com.torbedor.iReader.tools;

import java.util.Calendar;

/**
 * Date helpers (local time zone).
 */
public final class DATE {

    private DATE() {
    }

    /** The start (00:00:00.000, local time) of the day holding {@code timeMillis}. */
    public static long getDayBegin(long timeMillis) {
        // Calendar.getInstance uses the default zone, so the same millis can fall on a different
        // day on a device in another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
