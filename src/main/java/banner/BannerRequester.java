/*
 * Sends one HTTP request for the banner list, parses the JSON answer into ShelfBanner items and
 * reports either the list or an error through a PrivilegeListener; the requesting flag keeps a
 * second request from starting while one is out.
 */
package banner;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import privilege.PrivilegeListener;

/**
 * Loads the shelf's top banner ({@link #PATH} on the app server; answer
 * {@code {"code":0,"body":[{"bookId","bookName","cover","desc","tags":[..]}]}}) and hands the
 * books to the listener on the main thread.
 */
public class BannerRequester {

    static final String PATH = "/api/shelf/banner";

    private final PrivilegeListener<ArrayList<IMultiData>> listener;
    /**
     * Set by request and cleared when a message of type 5 or 0 arrives.
     */
    private boolean requesting;

    public BannerRequester(PrivilegeListener<ArrayList<IMultiData>> listener) {
        this.listener = listener;
    }

    /** Starts a request unless one is running. */
    public void request() {
        if (requesting) {
            return;
        }
        requesting = true;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Type 5 carries the response text; a null result from parse is reported as error
                // code -1.
                if (msgType == 5) {
                    requesting = false;
                    ArrayList<IMultiData> list = parse(String.valueOf(msgObj));
                    if (list == null) {
                        listener.onError(-1, "bad banner data");
                    } else {
                        listener.onSuccess(list);
                    }
                } else if (msgType == 0) {
                    // Type 0 is passed on as error code 0 with the message text.
                    requesting = false;
                    listener.onError(0, String.valueOf(msgObj));
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + PATH), 0, 1);
    }

    /**
     * Returns null for text that is not JSON, a code other than 0 (a missing code counts as -1) or
     * a missing body; an empty body gives an empty list.
     */
    static ArrayList<IMultiData> parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray body = obj.optJSONArray("body");
            if (obj.optInt("code", -1) != 0 || body == null) {
                return null;
            }
            ArrayList<IMultiData> list = new ArrayList<>();
            for (int i = 0; i < body.length(); i++) {
                JSONObject item = body.optJSONObject(i);
                // Array entries that are not objects are skipped instead of failing the whole
                // list.
                if (item == null) {
                    continue;
                }
                ShelfBanner banner = new ShelfBanner();
                // Missing fields fall back to 0 for the id and empty text for the strings, so an
                // incomplete entry still shows.
                banner.mBookId = item.optInt("bookId");
                banner.mBookName = item.optString("bookName", "");
                banner.mCoverUrl = item.optString("cover", "");
                banner.mBookDesc = item.optString("desc", "");
                JSONArray tags = item.optJSONArray("tags");
                // A missing tags array leaves the banner's tag list as it was created.
                for (int t = 0; tags != null && t < tags.length(); t++) {
                    banner.mTags.add(tags.optString(t));
                }
                list.add(banner);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }
}
