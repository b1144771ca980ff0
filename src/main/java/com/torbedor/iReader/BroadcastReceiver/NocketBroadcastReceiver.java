/*
 * The static init registers the push notification channel once. onReceive checks a push broadcast,
 * builds a notification on that channel with the app's icon, and attaches a launch intent that
 * carries the push data. The parsed pushId serves both as the notification id and as the
 * PendingIntent request code. Each push id therefore gets its own notification and its own pending
 * intent, and a repeated id replaces the earlier ones.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

/**
 * Receives the "&lt;package&gt;nocket_notify" broadcast of the app's own push connection and shows
 * the pushed message as a notification. Tapping it starts the launcher activity with the push
 * extras WelcomeActivity reads ("fromPush", "action" = "3", "pushId", "pushType", "pushTitle",
 * "pushContent"); the notification id is the numeric pushId, which WelcomeActivity cancels.
 */
public class NocketBroadcastReceiver extends BroadcastReceiver {

    /**
     * Channel id shared by init and by every notification built in onReceive.
     */
    static final String CHANNEL_ID = "push";

    /** Creates the notification channel the pushed messages are posted to (Android 8 and later). */
    public static void init() {
        Context context = APP.getAppContext();
        // Below API 26 channels do not exist, and without an app context there is nothing to
        // create one with.
        if (context == null || Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing, so calls after the first do nothing. Its
        // visible name is the app's label.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action only needs to end with "nocket_notify". The package prefix is not compared
        // here.
        if (intent == null || intent.getAction() == null || !intent.getAction().endsWith("nocket_notify")) {
            return;
        }
        String pushId = intent.getStringExtra("pushId");
        String title = intent.getStringExtra("pushTitle");
        String content = intent.getStringExtra("pushContent");
        // A push with neither a title nor content produces no notification. Either one alone is
        // enough.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            return;
        }
        int id;
        try {
            id = Integer.parseInt(pushId);
        } catch (NumberFormatException e) {
            // WelcomeActivity parses pushId as an int, so a message without one is not shown
            return;
        }
        // Makes sure the channel exists before anything is posted on it.
        init();
        // Falls back to a system chat icon when the application declares no icon, which shows up
        // as resource 0.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        // Without a launch intent the notification is still shown, just with no tap action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.putExtra("fromPush", true);
            open.putExtra("action", "3");
            open.putExtra("pushId", pushId);
            open.putExtra("pushType", intent.getStringExtra("pushType"));
            open.putExtra("pushTitle", title);
            open.putExtra("pushContent", content);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
            // request code. FLAG_IMMUTABLE is added only from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, flags));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // A later push with the same id replaces this notification instead of adding another.
            nm.notify(id, builder.build());
        }
    }
}
