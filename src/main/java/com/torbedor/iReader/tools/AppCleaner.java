/*
 * A static helper that clears every notification the app posted through NotificationManager.
 */
package com.torbedor.iReader.tools;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clean-up before the process goes away (crash exit): removes the app's notifications, which would
 * otherwise stay behind pointing at a dead process.
 */
public final class AppCleaner {

    private AppCleaner() {
    }

    public static void clean(Context context) {
        if (context == null) {
            return;
        }
        // Throwable is caught because this runs while the process is already failing, so the
        // clean-up never throws to its caller.
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
