/*
 * Clears FLAG_KEEP_SCREEN_ON on the given activity's window; with a null activity or window
 * nothing happens, and clearing a flag that is not set changes nothing.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Puts the shelf window back to its normal state when the shelf resumes: the reader may have
 * kept the screen on, the shelf does not.
 */
public final class ShelfStateHelper {

    private ShelfStateHelper() {
    }

    public static void refresh(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
