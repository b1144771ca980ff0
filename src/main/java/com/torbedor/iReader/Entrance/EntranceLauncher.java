package com.torbedor.iReader.Entrance;

import android.app.Activity;

/**
 * Opens screens reached from the bookshelf's "+" menu.
 */
public final class EntranceLauncher {

    private EntranceLauncher() {
    }

    /** "My books": the books kept with the user's account, i.e. the cloud bookshelf. */
    public static void openMyBooks(Activity activity) {
        CloudEntrance.openCloudShelf(activity);
    }
}
