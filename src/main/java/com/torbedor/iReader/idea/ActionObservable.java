package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Hands an idea action (an intent, e.g. "action_delete_idea") to the registered receivers,
 * newest first, until one of them takes it for itself with
 * {@link ActionReceiver#abortBroadcastImp()}.
 */
public class ActionObservable {

    private final ArrayList<ActionReceiver> receivers = new ArrayList<ActionReceiver>();

    public synchronized void register(ActionReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(0, receiver);
        }
    }

    public synchronized void unregister(ActionReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Delivers the intent; returns true when a receiver took it. */
    public boolean dispatch(Context context, Intent intent) {
        ArrayList<ActionReceiver> copy;
        synchronized (this) {
            copy = new ArrayList<ActionReceiver>(receivers);
        }
        for (ActionReceiver receiver : copy) {
            receiver.aborted = false;
            receiver.onReceive(context, intent);
            if (receiver.aborted) {
                return true;
            }
        }
        return false;
    }

    /**
     * A receiver of idea actions. Registered as a broadcast receiver or with an
     * {@link ActionObservable}; either way {@link #abortBroadcastImp()} keeps the action from the
     * receivers after it.
     */
    public abstract static class ActionReceiver extends BroadcastReceiver {

        boolean aborted;

        /** Takes the action being delivered for this receiver alone. */
        public void abortBroadcastImp() {
            aborted = true;
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
