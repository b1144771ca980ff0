/*
 * submit writes the book's record into the "mark_sync_pending" preferences. sendPending then posts
 * every stored record that is not already on its way, and onSent removes a record only when the
 * server answered code 0 and the stored text still equals the one that was sent. All three hold
 * the instance lock, and the sending list keeps one request per record key in flight.
 */
package marksync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the bookmark sets of books to the user's cloud. A submitted set is kept on the device
 * (one pending record per type and book, the newest replaces older ones) until the server accepts
 * it with code 0, so a failed send is retried with the next submit.
 */
public final class MarkSyncManager {

    private static final String FILE = "mark_sync_pending";
    private static final String PATH_SYNC = "/api/bookmark/sync";

    private static final MarkSyncManager INSTANCE = new MarkSyncManager();

    /** Pending record keys being sent now. */
    private final ArrayList<String> sending = new ArrayList<String>();

    private MarkSyncManager() {
    }

    public static MarkSyncManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Records that the book {@code bookKey} now has exactly the bookmarks {@code markKeys} (an
     * empty list clears them in the cloud) and sends every pending record.
     */
    public synchronized void submit(int type, String bookKey, ArrayList<String> markKeys) {
        if (TextUtils.isEmpty(bookKey)) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("bookKey", bookKey);
            record.put("marks", new JSONArray(markKeys == null ? new ArrayList<String>() : markKeys));
            record.put("time", System.currentTimeMillis());
            // The key joins type and book key, for example "1:bid_42", so a new submit for the
            // same book replaces an unsent older record. The record carries the full mark list,
            // not a change. apply updates the in-memory map at once, so sendPending already sees
            // the new record.
            prefs().edit().putString(type + ":" + bookKey, record.toString()).apply();
        } catch (Exception e) {
            // A record that cannot be built is dropped and nothing is sent.
            return;
        }
        sendPending();
    }

    private synchronized void sendPending() {
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            final String key = entry.getKey();
            final String record = String.valueOf(entry.getValue());
            // A key still in flight is skipped. A record that replaced it in the meantime waits
            // for the next submit.
            if (sending.contains(key)) {
                continue;
            }
            sending.add(key);
            HashMap<String, String> params = new HashMap<String, String>();
            // The stored JSON text goes to the server as the single "data" parameter.
            params.put("data", record);
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener2() {
                @Override
                public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                    if (msgType == HttpEvent.EVENT_SUCCESS) {
                        onSent(key, record, msgObj);
                    } else if (msgType == HttpEvent.EVENT_FAIL) {
                        onSent(key, record, null);
                    }
                }
            });
            channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + PATH_SYNC), params);
        }
    }

    /** Drops the record once the server accepted it, unless a newer one replaced it meanwhile. */
    private synchronized void onSent(String key, String record, Object body) {
        sending.remove(key);
        // A failure arrives here with a null body: the key leaves sending and the record stays
        // pending.
        if (body == null) {
            return;
        }
        try {
            if (new JSONObject(String.valueOf(body)).optInt("code", -1) == 0
                    && record.equals(prefs().getString(key, null))) {
                prefs().edit().remove(key).apply();
            }
        } catch (Exception e) {
            // not an answer of the server; the record stays pending
        }
    }
}
