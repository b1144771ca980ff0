/*
 * Sets the shelf activity's window flags in one call; a null activity or window makes it a no-op.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Restores the shelf window after a reader screen closed: the reader runs full screen, the
 * shelf shows the status bar again, drawn over the content when {@code overStatus} is set.
 */
public final class ShelfOpenHelper {

    private ShelfOpenHelper() {
    }

    public static void handleReturn(Activity activity, boolean overStatus) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // FLAG_FULLSCREEN is cleared in both branches, so the status bar comes back whatever
        // overStatus is; the translucent flag is then set or cleared explicitly so no earlier
        // state lingers.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (overStatus) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
