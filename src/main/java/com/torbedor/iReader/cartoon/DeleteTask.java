/*
 * Worker thread that walks the given download records and deletes the file at each record's path,
 * then posts one message. The Handler is resolved in the constructor from the top fragment of the
 * front ActivityBase, not when run starts. Cancellation is a volatile flag read before each file.
 * The message is sent whether the loop finished or stopped early.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.os.Handler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the files of downloaded chapters of a book on a worker thread; when done (or
 * cancelled) it sends message 202 to the screen that was in front when the task was made.
 */
public class DeleteTask extends Thread {
    /**
     * The msg.what the receiving handler sees; it cannot tell a finished run from a cancelled one.
     */
    public static final int MSG_DELETE_DONE = 202;

    private final int bookId;
    private final ArrayList<DownloadData> items;
    private final Handler target;
    /**
     * Volatile so that a cancel() call from another thread is seen by the loop in run().
     */
    private volatile boolean cancelled;

    public DeleteTask(int bookId, ArrayList<DownloadData> items) {
        super("DeleteTask-" + bookId);
        this.bookId = bookId;
        this.items = items;
        // Looked up here, on the constructing thread, so the message goes to that fragment even if
        // another screen is in front when the deletion ends.
        this.target = topFragmentHandler();
    }

    @Override
    public void run() {
        for (DownloadData item : items) {
            if (cancelled) break;
            // The boolean result of delete is ignored, so a missing or undeletable file does not
            // stop the loop.
            new File(item.path).delete();
        }
        // The handler is null when the front activity is not an ActivityBase or has no top
        // fragment; the deletion then ends without telling anyone.
        if (target != null) {
            target.sendEmptyMessage(MSG_DELETE_DONE);
        }
    }

    /** Stops before the next file; the files already deleted stay deleted. */
    public void cancel() {
        cancelled = true;
    }

    private static Handler topFragmentHandler() {
        Activity activity = APP.getCurrActivity();
        if (!(activity instanceof ActivityBase)) return null;
        CoverFragmentManager manager = ((ActivityBase) activity).getCoverFragmentManager();
        BaseFragment top = manager == null ? null : manager.getTopFragment();
        return top == null ? null : top.getHandler();
    }
}
