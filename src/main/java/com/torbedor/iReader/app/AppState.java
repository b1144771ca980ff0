/*
 * Keeps the last main tab in a static cache backed by SPHelper. The cache is filled lazily on the
 * first getState call, and setState updates both the cache and the stored value. The class also
 * stores the exit type for the next start and looks up the shelf book saved for recovery by id
 * through BookShelfManager.
 */
package com.torbedor.iReader.app;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.DB.SPHelperTemp;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Which main tab the user was last on, kept across starts, and how the app last exited. Also
 * opens the main screen from the splash.
 */
public final class AppState {

    static final String KEY_STATE = "app_state";
    static final String KEY_EXIT_TYPE = "app_exit_type";

    /**
     * -1 means the stored value has not been read yet. Any stored value, including 0, replaces it
     * on the first read.
     */
    private static int state = -1;

    private AppState() {
    }

    /** Starts the given intent (the main screen) from the activity. */
    public static void open(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * @return the last state set: 1 shelf, 5 store, 3 discover, 4 mine, or 0 if none was ever set
     */
    public static int getState() {
        if (state == -1) {
            // Default 0 when the key was never saved, so a fresh install reports no tab.
            state = SPHelper.getInstance().getInt(KEY_STATE, 0);
        }
        return state;
    }

    public static void setState(int newState) {
        // The cache is updated as well, so a later getState does not read preferences again.
        state = newState;
        SPHelper.getInstance().setInt(KEY_STATE, newState);
    }

    /** Records how the app is exiting: 0 a normal exit, 1 a crash. */
    public static void setExitType(int type) {
        // Written to storage only and not cached, so it survives the process for the next start to
        // read.
        SPHelper.getInstance().setInt(KEY_EXIT_TYPE, type);
    }


    /**
     * The shelf book that was open when the app's process ended (state 2): the book row the shelf
     * saved under "state_recover_key_id" in SPHelperTemp before starting the reader; null when it
     * is gone. {@code activity} is the shelf's screen that reopens it.
     */
    public static BookItem2 recover(ActivityBase activity) {
        // A missing key yields -1, and any negative id returns null without querying the shelf.
        // The activity argument is not used in the lookup.
        long id = SPHelperTemp.getInstance().getLong("state_recover_key_id", -1L);
        return id < 0 ? null : BookShelfManager.getInstance().queryBook(id);
    }
}
