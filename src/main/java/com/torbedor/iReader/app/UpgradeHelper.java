/*
 * Stores Device.APP_UPDATE_VERSION as a string under one key of SPHelper's shared store; the class
 * only writes it, and each call overwrites the value written before.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Remembers the app version whose first start after an install or update has been handled.
 */
public final class UpgradeHelper {

    static final String KEY_UPGRADED_VERSION = "upgrade_handled_version";

    private UpgradeHelper() {
    }

    /** Marks the current version ({@link Device#APP_UPDATE_VERSION}) as handled. */
    public static void markUpgraded() {
        SPHelper.getInstance().setString(KEY_UPGRADED_VERSION, Device.APP_UPDATE_VERSION);
    }
}
