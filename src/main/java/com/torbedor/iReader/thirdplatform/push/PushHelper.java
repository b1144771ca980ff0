/*
 * A singleton whose initPush sets up the notification receiver and then the MultiPushAgent
 * channel, and which holds a push tag under its lock; isPushEnabled reads the system notification
 * switch, apart from that state.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;

/**
 * Push set-up done once the shelf is shown (after the privacy agreement): prepares showing pushed
 * messages, starts the push channel ({@link MultiPushAgent}) and keeps the push tag of this device.
 */
public final class PushHelper {

    private static final PushHelper INSTANCE = new PushHelper();

    private String pushTag;

    private PushHelper() {
    }

    public static PushHelper getInstance() {
        return INSTANCE;
    }

    /** Creates the notification channel pushed messages are posted to and starts the push channel. */
    public void initPush(Activity activity) {
        NocketBroadcastReceiver.init();
        // init runs before enable2, and both get the application context so the agent does not
        // keep the Activity alive.
        MultiPushAgent.getInstance().init(activity.getApplicationContext());
        MultiPushAgent.getInstance().enable2(activity.getApplicationContext());
    }

    /** Remembers the push tag of this device (ignored when empty). */
    public synchronized void setPushTag(Activity activity, String tag) {
        // A null tag is ignored too, so the previous tag stays.
        if (tag != null && !tag.isEmpty()) {
            pushTag = tag;
        }
    }

    /** Whether the user lets the app show notifications. */
    public static boolean isPushEnabled() {
        return android.support.v4.app.NotificationManagerCompat.from(com.torbedor.iReader.app.APP.getAppContext())
                .areNotificationsEnabled();
    }
}
