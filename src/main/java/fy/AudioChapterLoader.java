/*
 * Builds the chapter list URL, sends it through an HttpChannel and turns the reply into
 * ChapterBeans inside the listener callback. Event 5 carries the server's text and event 0 a
 * failure. On failure, a cached reply for the same URL stands in unless the request type is
 * REQUEST_NET. Replies are cached only after they parse with code 0. The cache key is the URL
 * before the common parameters are appended, so it stays the same from one request to the next.
 */
package fy;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one page of an audio book's chapter list from {@link #CHAPTERS_URL}
 * (?type=&bid=&cid=&page=). The answer {code: 0, body: {name, count, list: [{id}]}} becomes
 * {@link ChapterBean}s of the requested type. A request type other than {@link #REQUEST_NET}
 * keeps the answer in memory and uses it when the network fails later.
 */
public final class AudioChapterLoader {

    public static final String CHAPTERS_URL = URL.URL_BASE_PHP + "/zybk/api/audio/chapters";
    /** Network only; the answer is not kept. */
    public static final int REQUEST_NET = 0;

    /**
     * Reply text per request URL, shared by all loads and guarded by synchronizing on the map
     * itself. Nothing here removes entries, so it gains one entry per distinct URL.
     */
    private static final Map<String, String> CACHE = new HashMap<String, String>();

    /** Answers of a chapter list load. */
    public interface OnChapterLoadListener {
        void onError(Exception e);

        void onFinish(int curBookId, int count, String displayName, List beans);
    }

    private AudioChapterLoader() {
    }

    /**
     * {@code chapterId} -1 starts at the first chapter; {@code page} is the 0-based page of the
     * list.
     */
    public static void loadChapters(final int type, final int bookId, int chapterId, int page,
                                    final OnChapterLoadListener listener, final int requestType) {
        // Example: type 1, book 100, chapter -1 and page 0 give
        // "...?type=1&bid=100&cid=-1&page=0", which is also the cache key.
        final String url = CHAPTERS_URL + "?type=" + type + "&bid=" + bookId + "&cid=" + chapterId + "&page=" + page;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                String reply = null;
                if (eventType == 5) {
                    reply = String.valueOf(data);
                } else if (eventType == 0) {
                    synchronized (CACHE) {
                        // With REQUEST_NET the cache is never consulted, so a failure always
                        // reaches onError with the event data as its message.
                        reply = requestType == REQUEST_NET ? null : CACHE.get(url);
                    }
                    if (reply == null) {
                        listener.onError(new Exception(String.valueOf(data)));
                        return;
                    }
                } else {
                    // Events other than 5 and 0 are ignored, and the listener hears nothing for
                    // them.
                    return;
                }
                try {
                    JSONObject json = new JSONObject(reply);
                    if (json.optInt("code", -1) != 0) {
                        listener.onError(new Exception("code " + json.optInt("code", -1)));
                        return;
                    }
                    JSONObject body = json.optJSONObject("body");
                    JSONArray list = body == null ? null : body.optJSONArray("list");
                    List<ChapterBean> beans = new ArrayList<ChapterBean>();
                    // A missing body or list yields an empty bean list rather than an error.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        ChapterBean bean = new ChapterBean();
                        bean.mBookId = bookId;
                        bean.mChapterId = item.optInt("id");
                        bean.mType = type;
                        beans.add(bean);
                    }
                    // A reply taken from the cache (event 0) is not written back; only fresh
                    // network text replaces an entry.
                    if (eventType == 5 && requestType != REQUEST_NET) {
                        synchronized (CACHE) {
                            CACHE.put(url, reply);
                        }
                    }
                    // The count falls back to the number of parsed beans when the body has no
                    // "count". With no body at all, the count is 0 and the name is "".
                    listener.onFinish(bookId, body == null ? 0 : body.optInt("count", beans.size()),
                            body == null ? "" : body.optString("name", ""), beans);
                } catch (Exception e) {
                    // Any JSON error, such as a list entry that is not an object, ends here. So
                    // does an exception thrown by onFinish itself, which then also reaches
                    // onError.
                    listener.onError(e);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url));
    }
}
