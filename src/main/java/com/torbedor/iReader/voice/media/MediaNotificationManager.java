package com.torbedor.iReader.voice.media;

import android.app.NotificationManager;
import android.content.Context;

import com.torbedor.iReader.app.APP;

/**
 * Owner of the media-playback notification (read-aloud / audio books), posted under
 * {@link #NOTIFICATION_ID}. {@link #release()} removes it, e.g. when the shelf is destroyed.
 */
public final class MediaNotificationManager {

    static final int NOTIFICATION_ID = 0x4d45;

    private static final MediaNotificationManager INSTANCE = new MediaNotificationManager();

    private MediaNotificationManager() {
    }

    public static MediaNotificationManager getInstance() {
        return INSTANCE;
    }

    /** Cancels the media notification, if any. */
    public void release() {
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }
}
