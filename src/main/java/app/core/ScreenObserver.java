/*
 * Keeps one receiver per SdkType in a synchronized registry. register stores the listener and
 * registers the receiver for screen on, screen off and user-present broadcasts. onReceive maps
 * each broadcast to the matching listener call; user-present becomes onScreenUnlock.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.reyun.tracking.common.SdkType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reports screen on, screen off and unlock broadcasts to one {@link ScreenListener}; one
 * observer per SDK kind.
 */
public final class ScreenObserver extends BroadcastReceiver {
    /**
     * EnumMap keyed by SdkType; getInstance's lock guards it.
     */
    private static final Map<SdkType, ScreenObserver> INSTANCES = new EnumMap<>(SdkType.class);

    private ScreenListener listener;
    private boolean registered;

    private ScreenObserver() {
    }

    public static synchronized ScreenObserver getInstance(SdkType type) {
        ScreenObserver observer = INSTANCES.get(type);
        if (observer == null) {
            observer = new ScreenObserver();
            INSTANCES.put(type, observer);
        }
        return observer;
    }

    public synchronized void register(Context context, ScreenListener screenListener) {
        listener = screenListener;
        // Each call replaces the listener, but the receiver is registered only once.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void unregister(Context context) {
        listener = null;
        // With a null context nothing is unregistered, yet the flag is still reset.
        if (registered && context != null) {
            context.unregisterReceiver(this);
        }
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenListener l;
        // The listener is copied under the lock and called outside it, so its callbacks never hold
        // the observer's monitor.
        synchronized (this) {
            l = listener;
        }
        if (l == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            l.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            l.onScreenOff();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            l.onScreenUnlock();
        }
    }
}
