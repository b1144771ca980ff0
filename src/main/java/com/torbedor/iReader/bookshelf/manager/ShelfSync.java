/*
 * Sends an in-process broadcast through LocalBroadcastManager, so only receivers registered in
 * this app for the same action get it.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the cloud shelf to take over a change made on the local shelf.
 */
public final class ShelfSync {

    /** Local broadcast sent after the shelf changed; extra {@link #EXTRA_ALL} = whole shelf. */
    public static final String ACTION_SHELF_SYNC = "com.torbedor.iReader.shelf.sync";
    public static final String EXTRA_ALL = "all";

    private ShelfSync() {
    }

    public static void syncShelf(Activity activity, boolean all) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(ACTION_SHELF_SYNC);
        // Receivers read the boolean from this extra; a null activity sends nothing at all.
        intent.putExtra(EXTRA_ALL, all);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
