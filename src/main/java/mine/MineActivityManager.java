/*
 * Static helpers share one preferences file. save writes or removes the campaign's JSON under
 * "data", stored parses it back, and hasUnreadActivity compares its id with "seen_id".
 * fetchActivity runs the request and reports through the plugin listener, while clearNew records
 * the current id as seen. Stored text that is not JSON counts as no campaign.
 */
package mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The campaign shown on the "mine" tab. Fetched from {@code URL_BASE_PHP + "/zyuc/api/mine/activity"}
 * (answer {@code {"code":0,"body":{"id":"...","title":"...","url":"...","picUrl":"..."}}}, body
 * null when there is none) and kept in the SharedPreferences file "mine_activity" with the id the
 * user last saw, so a new campaign shows a red dot until {@link #clearNew()}.
 */
public class MineActivityManager {

    private static final String PATH = "/zyuc/api/mine/activity";
    private static final String K_DATA = "data";
    private static final String K_SEEN_ID = "seen_id";

    /** True when a campaign is stored whose id the user has not seen yet. */
    public static boolean hasUnreadActivity() {
        String id = currentId();
        // Example: a stored id of "7" and an empty seen id give true. After clearNew the seen id
        // is "7" and the result stays false until a campaign with another id is stored. With no
        // campaign the result is false.
        return !TextUtils.isEmpty(id) && !id.equals(prefs().getString(K_SEEN_ID, ""));
    }

    /** The stored campaign's fields plus "isNew", or null when there is none. */
    public static Bundle getActivityData() {
        JSONObject data = stored();
        if (data == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every field is put as a string; optString turns a non-string value into its text.
            bundle.putString(key, data.optString(key));
        }
        bundle.putBoolean("isNew", hasUnreadActivity());
        return bundle;
    }

    /**
     * Fetches the campaign (from {@code specialUrl[0]} when that is a non-empty String) and
     * stores it. The listener gets 5 with {@link #getActivityData()} or 0 on failure, followed by
     * the given arguments.
     */
    public static void fetchActivity(final PluginRely.IPluginHttpListener listener, final Object... specialUrl) {
        String url = URL.URL_BASE_PHP + PATH;
        // Only a non-empty String first argument replaces the default URL. init passes none, so it
        // always uses the default.
        if (specialUrl != null && specialUrl.length > 0 && specialUrl[0] instanceof String
                && !TextUtils.isEmpty((String) specialUrl[0])) {
            url = (String) specialUrl[0];
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Events other than success and failure never reach the listener.
                if (msgType != HttpEvent.EVENT_SUCCESS && msgType != HttpEvent.EVENT_FAIL) {
                    return;
                }
                // A success whose reply is not JSON, or has a code other than 0, is reported as a
                // failure, and the stored campaign is left as it was.
                boolean ok = msgType == HttpEvent.EVENT_SUCCESS && save((String) msgObj);
                if (listener != null) {
                    if (ok) {
                        // When the server sent no body, the stored campaign has just been removed,
                        // so the bundle passed here is null.
                        listener.onHttpEvent(HttpEvent.EVENT_SUCCESS, getActivityData(), specialUrl);
                    } else {
                        listener.onHttpEvent(HttpEvent.EVENT_FAIL, null, specialUrl);
                    }
                }
            }
        });
        channel.request(URL.appendURLParam(url), 0, 0);
    }

    /** Marks the stored campaign as seen. */
    public static void clearNew() {
        // With no stored campaign, the seen id becomes empty, so any campaign stored later counts
        // as new.
        prefs().edit().putString(K_SEEN_ID, currentId()).apply();
    }

    private static boolean save(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("code", -1) != 0) {
                return false;
            }
            JSONObject body = json.optJSONObject("body");
            // A null body means there is no campaign: removing the stored one also ends the red
            // dot.
            if (body == null) {
                prefs().edit().remove(K_DATA).apply();
            } else {
                prefs().edit().putString(K_DATA, body.toString()).apply();
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static JSONObject stored() {
        // An absent entry reads as empty and, like text that is not JSON, means no campaign.
        String text = prefs().getString(K_DATA, "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String currentId() {
        JSONObject data = stored();
        // A campaign without an id counts as none for the red dot.
        return data == null ? "" : data.optString("id", "");
    }

    private static SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences("mine_activity", Context.MODE_PRIVATE);
    }

    /**
     * Called when the bookshelf starts: fetches the current campaign so the "mine" tab can show
     * its red dot; {@code listener} (may be null) is told as in {@link #fetchActivity}.
     */
    public static void init(PluginRely.IPluginHttpListener listener) {
        fetchActivity(listener);
    }
}
