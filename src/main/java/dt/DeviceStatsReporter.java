/*
 * One shared instance holds no state, and each call builds its own HttpChannel. Note sync does not
 * wait for an answer. Progress loading answers through the callback, at once for a book without an
 * online id, otherwise from the channel listener on failure or success.
 */
package dt;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps this device's notes and reading progress in step with the cloud.
 * {@link #report} posts a change of highlights ({@link #ACTION_DELETE} removed them) to
 * {@link #NOTE_SYNC_URL} as the form {action, bookKey, uniques (comma separated)};
 * {@link #loadCloudBookmarks} loads the reading progress the book has on other devices from
 * {@link #PROGRESS_URL}?bid=, answered {code: 0, body: {list: [{position, time, device, name}]}}.
 */
public class DeviceStatsReporter {

    public static final String NOTE_SYNC_URL = URL.URL_BASE_PHP + "/api/note/sync";
    public static final String PROGRESS_URL = URL.URL_BASE_PHP + "/api/cloud/progress";
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_UPDATE = 1;

    private static final DeviceStatsReporter INSTANCE = new DeviceStatsReporter();

    private DeviceStatsReporter() {
    }

    public static DeviceStatsReporter getInstance() {
        return INSTANCE;
    }

    /** Posts that {@code note} of {@code book} was edited on the device {@code deviceName}. */
    public void report(com.torbedor.iReader.cloud3.vo.BookNoteItem book, com.torbedor.iReader.idea.bean.LocalIdeaBean note, String deviceName) {
        ArrayList<String> uniques = new ArrayList<String>();
        // A null unique is sent as an empty entry rather than dropped, so the list always has one
        // item.
        uniques.add(note.unique == null ? "" : note.unique);
        // The book key is the book's mUnique joined to the device name with a bar; for example,
        // mUnique abc on device d1 gives abc|d1.
        report(ACTION_UPDATE, book.mUnique + "|" + deviceName, uniques);
    }

    /** Posts the change; the answer is not waited for (a failed post is not repeated). */
    public void report(int action, String bookKey, ArrayList<String> uniques) {
        // Joins the uniques with commas: [a, b] gives a,b and an empty list gives an empty field.
        StringBuilder joined = new StringBuilder();
        for (String unique : uniques) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(unique);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", String.valueOf(action));
        params.put("bookKey", bookKey);
        params.put("uniques", joined.toString());
        HttpChannel channel = new HttpChannel();
        // No listener is set, so neither the success nor the failure of the post is seen here.
        channel.getUrlStringWithParams(URL.appendURLParam(NOTE_SYNC_URL), params);
    }

    /**
     * Loads the cloud progress of the book open in {@code core} (its online id, else that of
     * {@code bookDbId}, the book's shelf record). A book without an online id has no cloud progress: the callback
     * gets an empty list. A failed request or an answer with a non-zero code gives
     * {@link CloudBookmarkCallback#onError} with that code (-1 for no answer).
     */
    public void loadCloudBookmarks(LayoutCore core, long bookDbId, final CloudBookmarkCallback callback) {
        // The open book's id wins, and the shelf record is queried only when that id is 0 or
        // missing; for example, core id 0 and a record with mBookID 1001 requests bid=1001.
        int bookId = core == null || core.getBookProperty() == null ? 0 : core.getBookProperty().getBookId();
        BookItem row = bookId > 0 ? null : DBAdapter.getInstance().queryBook(bookDbId);
        if (row != null) {
            bookId = row.mBookID;
        }
        if (bookId <= 0) {
            // Answered synchronously, before any request is made, with an empty list.
            callback.onLoaded(new ArrayList<CloudReadProgress>());
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object data) {
                // Type 0 is a failed request and type 5 carries the body; other events, such as
                // progress, are ignored.
                if (type == 0) {
                    callback.onError(-1);
                } else if (type == 5) {
                    ArrayList<CloudReadProgress> list = new ArrayList<CloudReadProgress>();
                    int code;
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // A missing code counts as -1, and any parse error, including one bad list
                        // item, turns the whole answer into -1 and discards the partial list.
                        code = json.optInt("code", -1);
                        JSONObject body = json.optJSONObject("body");
                        JSONArray items = body == null ? null : body.optJSONArray("list");
                        for (int i = 0; items != null && i < items.length(); i++) {
                            list.add(new CloudReadProgress().read(items.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        code = -1;
                    }
                    // Code 0 without a body or a list still succeeds, with an empty list.
                    if (code == 0) {
                        callback.onLoaded(list);
                    } else {
                        callback.onError(code);
                    }
                }
            }
        });
        // The query sends both the resolved online id and the shelf record id.
        channel.getUrlString(URL.appendURLParam(PROGRESS_URL + "?bid=" + bookId + "&id=" + bookDbId));
    }
}
