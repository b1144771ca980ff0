/*
 * Walks a directory tree on a new thread, adds every non-empty file with a known book suffix to
 * the shelf database, and posts progress and completion messages to the caller's Handler. start
 * spawns the walk; cancel sets a volatile flag that the walk checks before each folder and each
 * entry, so a cancelled run stops early and never sends MSG_DONE. typeOf decides which files count
 * and addToShelf builds the database row; both are static and can be used without a scan.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.util.Locale;

/**
 * Imports the book files found on the device into the shelf. It scans the SD card (or the
 * app's own storage) on a worker thread, tells the shelf which folder it is scanning (message
 * 208, obj = the path) and, when done, sends 207 so the shelf reloads.
 */
public class ShelfDataManager {

    public static final int MSG_PROGRESS = 208;
    public static final int MSG_DONE = 207;
    /**
     * The root is depth 0, so folders down to six levels below it are read; deeper ones are
     * skipped silently.
     */
    private static final int MAX_DEPTH = 6;

    private final Handler handler;
    private final boolean useSdcard;
    /**
     * Volatile because cancel runs on the caller's thread while the worker thread reads the flag.
     */
    private volatile boolean cancelled;

    public ShelfDataManager(Handler handler, boolean useSdcard) {
        this.handler = handler;
        this.useSdcard = useSdcard;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File root = useSdcard ? Environment.getExternalStorageDirectory()
                        : APP.getAppContext().getFilesDir();
                scan(root, 0);
                // A cancelled scan ends without the done message, so the handler sees only
                // progress messages for a partial import.
                if (!cancelled) {
                    handler.sendEmptyMessage(MSG_DONE);
                }
            }
        }, "shelf-import").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void scan(File dir, int depth) {
        if (cancelled || dir == null || depth > MAX_DEPTH) {
            return;
        }
        // listFiles gives null for unreadable folders and non-directories; those are skipped
        // without a progress message.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // One message per readable folder, sent before its entries are looked at, with the
        // absolute path as obj.
        handler.sendMessage(Message.obtain(handler, MSG_PROGRESS, dir.getAbsolutePath()));
        for (File file : files) {
            if (cancelled) {
                return;
            }
            if (file.isDirectory()) {
                // Hidden folders (leading dot) are not entered.
                if (!file.getName().startsWith(".")) {
                    scan(file, depth + 1);
                }
            } else {
                // Files with a known suffix are still skipped when empty, e.g. a 0-byte a.txt.
                if (typeOf(file.getName()) != 0 && file.length() > 0) {
                    addToShelf(file);
                }
            }
        }
    }

    /** Adds one book file to the shelf (named after the file, typed by its suffix); returns its id. */
    public static long addToShelf(File file) {
        BookItem book = new BookItem();
        book.mFile = file.getAbsolutePath();
        String name = file.getName();
        // The name without its last suffix: "My.Book.epub" gives "My.Book". The scan only passes
        // names that typeOf accepted, and those always contain a dot.
        book.mName = name.substring(0, name.lastIndexOf('.'));
        book.mType = typeOf(name);
        return DBAdapter.getInstance().insertBook(book);
    }

    /** Book type of a file name: 1 txt, 2 epub, 3 chm, 4 html, 5 umd, 12 pdf; 0 for other files. */
    public static int typeOf(String name) {
        // Locale.ROOT keeps the lower-casing the same on every device locale, so "BOOK.TXT"
        // matches ".txt".
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".txt")) {
            return 1;
        } else if (n.endsWith(".epub")) {
            return 2;
        } else if (n.endsWith(".chm")) {
            return 3;
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return 4;
        } else if (n.endsWith(".umd")) {
            return 5;
        } else if (n.endsWith(".pdf")) {
            return 12;
        }
        return 0;
    }
}
