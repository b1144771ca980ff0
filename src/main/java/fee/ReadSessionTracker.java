/*
 * Each tracker is one request for one book and chapter. Tokens are stored in static maps shared by
 * all trackers, which hold one book at a time, and are read back through loadToken under the
 * TOKENS lock. The listener gets the failure reason, a bare success, or the DrmResultInfo of an
 * unusable answer.
 */
package fee;

import android.util.Base64;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import order.OrderResult;
import order.OrderResultListener;

/**
 * Gets the DRM token (reading key) of a book's chapter for the layout core. {@link #start} asks
 * GET {@link #TOKEN_URL}?bid=&cid=&force= (force: 1 renews a token that expired); the answer
 * {code: 0, body: {token: Base64}} is kept for {@link #loadToken} and ends the session with
 * success; any other answer ends it with a {@link DrmResultInfo} (code, msg, msgType) as data, a
 * failed request with its reason. Chapter -9527 stands for a book with one token for all chapters.
 */
public class ReadSessionTracker {

    public static final String TOKEN_URL = URL.URL_BASE_PHP + "/api/drm/token";
    /** The chapter number of a book-wide token. */
    public static final int BOOK_TOKEN = -9527;

    /**
     * Token bytes keyed by chapter number, with BOOK_TOKEN for the book-wide token; SOURCES keeps,
     * under the same keys, a text naming the request that fetched each token.
     */
    private static final Map<Integer, byte[]> TOKENS = new HashMap<Integer, byte[]>();
    private static final Map<Integer, String> SOURCES = new HashMap<Integer, String>();
    /** The book whose tokens {@link #TOKENS} holds; guarded by {@link #TOKENS}. */
    private static Integer sTokenBookId;

    public final int bookId;
    public final int chapterId;
    public final boolean force;

    public ReadSessionTracker(int bookId, int chapterId, boolean force) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.force = force;
    }

    /** Requests the token; {@code listener} hears once how it ended. */
    public void start(final OrderResultListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object data) {
                // Type 0 reports failure with no OrderResult and the channel's data as the reason.
                if (type == 0) {
                    listener.onOrderResult(null, false, data);
                } else if (type == 5) {
                    OrderResult result = new OrderResult();
                    DrmResultInfo info = new DrmResultInfo();
                    info.bookId = bookId;
                    info.chapterId = chapterId;
                    byte[] token = null;
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // code and msg go to both the OrderResult and the DrmResultInfo; a missing
                        // code counts as -1.
                        result.code = info.code = json.optInt("code", -1);
                        result.msg = info.msg = json.optString("msg");
                        JSONObject body = json.optJSONObject("body");
                        if (body != null) {
                            info.msgType = body.optInt("msgType");
                            info.mStatus = body.optInt("status");
                            String text = body.optString("token", "");
                            // A token is kept only with code 0 and non-empty text; any other
                            // answer leaves token null, and the session fails.
                            if (info.code == 0 && text.length() > 0) {
                                token = Base64.decode(text, Base64.DEFAULT);
                            }
                        }
                    } catch (Exception e) {
                        // A JSON or Base64 error becomes code -1 with the exception text as the
                        // message, and the session fails.
                        result.code = info.code = -1;
                        result.msg = info.msg = String.valueOf(e);
                    }
                    if (token != null) {
                        synchronized (TOKENS) {
                            // A token for another book first wipes all kept tokens and sources, so
                            // the maps only ever hold one book's tokens: book 7 then book 8 leaves
                            // only book 8's.
                            if (sTokenBookId == null || sTokenBookId != bookId) {
                                TOKENS.clear();
                                SOURCES.clear();
                                sTokenBookId = bookId;
                            }
                            TOKENS.put(chapterId, token);
                            SOURCES.put(chapterId, "ReadSessionTracker,bookId=" + bookId + ",chapter=" + chapterId
                                    + ",force=" + force);
                        }
                        // Success passes no data; the token is read later through loadToken.
                        listener.onOrderResult(result, true, null);
                    } else {
                        listener.onOrderResult(result, false, info);
                    }
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(TOKEN_URL + "?bid=" + bookId + "&cid=" + chapterId
                + "&force=" + (force ? 1 : 0)));
    }

    /**
     * The token kept for chapter {@code pageIndex + offsetDelta}, else the book-wide one, else
     * null; {@code source} gets which session fetched it.
     */
    public static byte[] loadToken(int pageIndex, int offsetDelta, StringBuilder source) {
        // For example, pageIndex 4 with offsetDelta 1 asks for chapter 5; if that chapter has no
        // token, the book-wide entry is tried. With neither, null comes back and source is
        // unchanged; a found source is appended to what the builder already holds.
        int chapter = pageIndex + offsetDelta;
        synchronized (TOKENS) {
            if (!TOKENS.containsKey(chapter)) {
                chapter = BOOK_TOKEN;
            }
            String from = SOURCES.get(chapter);
            if (source != null && from != null) {
                source.append(from);
            }
            return TOKENS.get(chapter);
        }
    }
}
