package com.torbedor.iReader.read.chap;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.io.File;

/**
 * Looks for shelf books with new content: an online book whose downloaded file changed after it
 * was last read. The count goes to the screen in front as message {@link #MSG_RESULT}
 * (obj = Integer) when the check was started by hand.
 */
public class BookUpdateChecker {

    public static final int MSG_RESULT = 116;
    private static final BookUpdateChecker INSTANCE = new BookUpdateChecker();

    private volatile boolean manual;

    private BookUpdateChecker() {
    }

    public static BookUpdateChecker getInstance() {
        return INSTANCE;
    }

    /** A manual check reports its result, an automatic one stays silent. */
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public void checkUpdate() {
        final boolean report = manual;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = countUpdated();
                if (report) {
                    Activity activity = APP.getCurrActivity();
                    if (activity instanceof ActivityBase) {
                        Handler handler = ((ActivityBase) activity).getHandler();
                        handler.sendMessage(Message.obtain(handler, MSG_RESULT, count));
                    }
                }
            }
        }, "book-update-check").start();
    }

    private int countUpdated() {
        int count = 0;
        Cursor c = null;
        try {
            c = DBAdapter.getInstance().execRawQuery("select path, readlasttime from booklist where bookid != 0");
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.lastModified() > c.getLong(1)) {
                        count++;
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }
}
