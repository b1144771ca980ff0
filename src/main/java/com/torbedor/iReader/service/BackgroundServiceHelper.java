/*
 * Offers one process-wide instance whose start method sends a start request for
 * NotificationService. A null context is ignored and a refused start is swallowed, so callers
 * never see an exception from it.
 */
package com.torbedor.iReader.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's background service ({@link NotificationService}). The shelf calls
 * {@link #start(Context)} on every resume; starting an already running service is harmless.
 */
public final class BackgroundServiceHelper {

    private static final BackgroundServiceHelper INSTANCE = new BackgroundServiceHelper();

    private BackgroundServiceHelper() {
    }

    public static BackgroundServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Starts the background service; skipped when the system refuses (app in background). */
    public void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Uses an explicit intent that names the service class, so no intent filter is needed.
            context.startService(new Intent(context, NotificationService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses service starts while the app is in the background
        }
    }
}
