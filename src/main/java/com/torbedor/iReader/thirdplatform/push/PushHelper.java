package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;

/**
 * Push set-up done once the shelf is shown: prepares showing pushed messages and keeps the push
 * tag of this device. No push SDK is in this build; the push agents that register the tag with
 * their servers come in a later issue.
 */
public final class PushHelper {

    private static final PushHelper INSTANCE = new PushHelper();

    private String pushTag;

    private PushHelper() {
    }

    public static PushHelper getInstance() {
        return INSTANCE;
    }

    /** Creates the notification channel pushed messages are posted to. */
    public void initPush(Activity activity) {
        NocketBroadcastReceiver.init();
    }

    /** Remembers the push tag of this device (ignored when empty). */
    public synchronized void setPushTag(Activity activity, String tag) {
        if (tag != null && !tag.isEmpty()) {
            pushTag = tag;
        }
    }
}
