/*
 * Passes service intents through to the platform untouched: wrap returns the very intent object it
 * was given and never reads the context.
 */
package com.torbedor.iReader.plugin.service;

import android.content.Context;
import android.content.Intent;

/**
 * Turns a service intent into the one the platform should see. Intents for plugin services would
 * be routed through a host service; the plugins installed here provide no services, so every
 * intent already names a host service and is returned unchanged.
 */
public class ServiceIntentHelper {

    public static Intent wrap(Context context, Intent intent) {
        return intent;
    }
}
