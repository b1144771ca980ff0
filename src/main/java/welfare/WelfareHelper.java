/*
 * Fetches the shelf's welfare/sign data and keeps the last good answer in memory. request either
 * answers at once from a fresh cache or starts an HttpChannel request. That request's listener
 * parses the answer with parse, stores it with its time and calls back. result and resultTime are
 * the state shared between the calling thread and that listener. getResult reads the same cache
 * without making a request.
 */
package welfare;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

/**
 * Loads the shelf's welfare/sign data ({@link #PATH} on the app server; answer
 * {@code {"code":0,"body":{"welfText","welfDesText","readTime","signUrl","signData"}}}) and keeps
 * the last good result. A result younger than {@link #CACHE_MS} is answered from memory unless
 * the request is forced.
 */
public class WelfareHelper {

    static final String PATH = "/api/shelf/welfare";
    /**
     * 300000 ms, that is five minutes.
     */
    static final long CACHE_MS = 5 * 60 * 1000L;

    /**
     * volatile so a result stored by the listener is visible to later requests and to getResult.
     */
    private volatile WelfareResult result;
    private long resultTime;

    /** The last good result; null before the first one. */
    public WelfareResult getResult() {
        return result;
    }

    public void request(final WelfareCallback callback, boolean force) {
        final WelfareResult cached = result;
        // Example: a result stored two minutes ago is returned here at once, with no network.
        // After five minutes, or when force is set, a new request is made even though a cached
        // result exists.
        if (!force && cached != null && System.currentTimeMillis() - resultTime < CACHE_MS) {
            callback.onResult(cached);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Only message type 5 is parsed. An unreadable answer parses to null, so nothing
                // is stored and no callback is made.
                if (msgType == 5) {
                    WelfareResult parsed = parse(String.valueOf(msgObj));
                    if (parsed != null) {
                        result = parsed;
                        resultTime = System.currentTimeMillis();
                        callback.onResult(parsed);
                    }
                } else if (msgType == 0 && result != null) {
                    callback.onResult(result);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + PATH), 0, 1);
    }

    static WelfareResult parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject body = obj.optJSONObject("body");
            // A missing code is read as -1 and fails, and so does a missing or non-object body.
            if (obj.optInt("code", -1) != 0 || body == null) {
                return null;
            }
            WelfareResult r = new WelfareResult();
            r.welfText = body.optString("welfText", "");
            r.welfDesText = body.optString("welfDesText", "");
            // A missing readTime stays -1, matching WelfareResult's default for unknown.
            r.readTime = body.optInt("readTime", -1);
            r.signUrl = body.optString("signUrl", "");
            Object sign = body.opt("signData");
            // signData keeps the raw text of whatever JSON value it holds, for parsing later.
            r.signData = sign == null ? null : sign.toString();
            return r;
        } catch (Exception e) {
            return null;
        }
    }
}
