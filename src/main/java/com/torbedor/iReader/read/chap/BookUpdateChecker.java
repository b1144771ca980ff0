/*
 * Asks the server which shelf books have newer content and counts them. checkUpdate builds the
 * book list from the local database, sends it as a URL parameter, and on the answer counts the
 * entries of the JSON "body" array. The count reaches the current ActivityBase screen's handler as
 * a MSG_RESULT message, only when the manual flag was set at the time checkUpdate began. The
 * singleton instance holds only that flag.
 */
package com.torbedor.iReader.read.chap;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks for shelf books with new content: asks the server ({@link URL#URL_BOOK_UPDATE}) which of
 * the shelf's online books got chapters after they were last read; the answer is the list of
 * their ids. The count goes to the screen in front as message {@link #MSG_RESULT}
 * (obj = Integer; 0 when the server could not be asked) when the check was started by hand.
 */
public class BookUpdateChecker {

    public static final int MSG_RESULT = 116;
    private static final BookUpdateChecker INSTANCE = new BookUpdateChecker();

    /**
     * Volatile because setManual and checkUpdate may run on different threads.
     */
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
        // Captured now, so a later setManual call does not change whether this check reports.
        final boolean report = manual;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object resultObj) {
                // Only event types 0 and 5 finish the check; type 0 reports a count of 0, type 5
                // carries the answer.
                if (msgType != 0 && msgType != 5) {
                    return;
                }
                int count = 0;
                if (msgType == 5) {
                    try {
                        // A missing body array counts as 0 updates.
                        JSONArray updated = new JSONObject(String.valueOf(resultObj)).optJSONArray("body");
                        count = updated == null ? 0 : updated.length();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Activity activity = APP.getCurrActivity();
                // Silent when the screen in front is not an ActivityBase.
                if (report && activity instanceof ActivityBase) {
                    Handler handler = ((ActivityBase) activity).getHandler();
                    handler.sendMessage(Message.obtain(handler, MSG_RESULT, count));
                }
            }
        });
        // The list is URL-encoded since it contains commas and colons.
        String url = URL.URL_BOOK_UPDATE + "?books=" + Uri.encode(shelfBooks());
        channel.getUrlString(URL.appendURLParam(url), 0, 0);
    }

    /** The shelf's online books as "bookId:lastReadMs", joined by ",". */
    private String shelfBooks() {
        StringBuilder books = new StringBuilder();
        Cursor c = null;
        try {
            // Rows with bookid 0 are skipped as not online books.
            c = DBAdapter.getInstance().execRawQuery("select bookid, readlasttime from booklist where bookid != 0");
            while (c.moveToNext()) {
                // Example: books 7 and 9 read at 1000 and 2000 ms give "7:1000,9:2000".
                books.append(books.length() == 0 ? "" : ",").append(c.getInt(0)).append(':').append(c.getLong(1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return books.toString();
    }
}
