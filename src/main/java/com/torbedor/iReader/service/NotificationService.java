/*
 * Accepts every start request and answers START_NOT_STICKY, and returns null from onBind, so
 * clients can only start or stop the service and never bind to it.
 */
package com.torbedor.iReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service, started by {@link BackgroundServiceHelper} once the shelf is up
 * and stopped by the crash handler. It holds no work of its own yet and is not restarted by the
 * system when killed.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
