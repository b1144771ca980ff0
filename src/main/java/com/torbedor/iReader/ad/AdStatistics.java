/*
 * Keeps a per-day splash show count in static fields, reset by rollDay whenever the local day
 * changes. The ad switch is read from the server config that updateConfig stores in SPHelper, and
 * schedule sets up a repeating in-app broadcast alarm.
 */
package com.torbedor.iReader.ad;
import org.json.JSONObject;
import com.torbedor.iReader.DB.SPHelper;
import android.os.Build;
import android.content.Intent;
import android.app.PendingIntent;
import android.app.AlarmManager;

import android.content.Context;

import java.util.TimeZone;

/**
 * Splash-ad statistics: whether the splash ad is allowed and how many splash ads were shown on the
 * current (local) day, counted in memory for the running process.
 */
public final class AdStatistics {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * -1 matches no real day number, so the first rollDay always starts a fresh count.
     */
    private static long day = -1;
    private static int splashShowsToday;

    private AdStatistics() {
    }

    /** Called when the shelf resumes: starts a new daily count when the day has changed. */
    public static synchronized void init(Context context) {
        rollDay();
    }

    /**
     * Whether a splash ad (an ad of the third-party SDK) may be requested: the server config's
     * "thirdAdSwitch" that {@link #updateConfig} keeps, off while it is not "y".
     */
    public static boolean isEnabled() {
        try {
            // A missing config reads as "{}" and a missing key as "n", and both give false. Any
            // case of "y" turns it on, and malformed JSON also gives false.
            return "y".equalsIgnoreCase(new JSONObject(SPHelper.getInstance().getString("ad_server_config", "{}"))
                    .optString("thirdAdSwitch", "n"));
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    /** Counts one splash ad shown today. */
    public static synchronized void onSplashShow() {
        rollDay();
        splashShowsToday++;
    }

    private static void rollDay() {
        long now = System.currentTimeMillis();
        // The zone offset is added before dividing, so the day flips at local midnight. For
        // example, 244,800,000 ms plus an 8h offset of 28,800,000 is 273,600,000, and dividing by
        // 86,400,000 gives day 3 rather than 2.
        long today = (now + TimeZone.getDefault().getOffset(now)) / DAY;
        if (today != day) {
            day = today;
            splashShowsToday = 0;
        }
    }

    /**
     * Sends the broadcast {@code action} (to this app only) every {@code intervalMinutes} minutes
     * from now on, replacing an earlier schedule of the same action. Values below 1 do nothing.
     */
    public static void schedule(Context context, String action, int intervalMinutes) {
        if (context == null || intervalMinutes < 1) {
            return;
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) {
            return;
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT with request code 0 reuses the PendingIntent for the same action, so
        // a new call replaces the earlier alarm. FLAG_IMMUTABLE is added only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, flags);
        // The long factors keep the product out of int overflow: 40,000 minutes gives
        // 2,400,000,000 ms.
        long interval = intervalMinutes * 60L * 1000L;
        // RTC alarms do not wake the device, and the first one fires one interval from now.
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pending);
    }

    /** Keeps the server's remote settings (SPHelper "ad_server_config") for the ad module. */
    public static void updateConfig(JSONObject config) {
        if (config != null) {
            SPHelper.getInstance().setString("ad_server_config", config.toString());
        }
    }
}
