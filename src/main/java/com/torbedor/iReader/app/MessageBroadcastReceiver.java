/*
 * Gives the app's message receivers a common base type whose onReceive is an empty hook that
 * subclasses extend.
 */
package com.torbedor.iReader.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver for the app's local message broadcasts. Subclasses override {@link #onReceive}
 * and call super first; the base itself does nothing with the message.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
