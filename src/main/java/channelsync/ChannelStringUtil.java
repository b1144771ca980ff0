/*
 * Converts the book-store channel layout between JSON text and ChannelInfo and Channel lists, and
 * moves it to and from the server. fetch sends a GET through HttpChannel, and upload posts only
 * the parts of the layout that the user owns. parseInfo and toJson(ChannelInfo) undo each other
 * over the whole layout object. The static pairs parseChannels/toJson(list) and parseIds/toIdJson
 * undo each other over the array texts that ChannelInfo stores. Array fields always come back as
 * array text and never as null, because arrayText and parseArray both fall back to an empty array.
 * The instance holds no state, and the static helpers need no instance.
 */
package channelsync;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the book-store channel layout as text, and moves it to and from the server.
 * A layout is the JSON object
 * <pre>{"my":[channel...],"more":[...],"activity":[...],"ownActivity":[...],"channels":[id...],
 *  "version":1,"updateTime":0,"fetchTime":0}</pre>
 * (the server wraps it as {"code":0,"body":{layout}}); a channel is
 * {"id","name","url","isNative"} plus "sortIndex" for activity channels (type 2).
 */
public class ChannelStringUtil {

    private static final String FETCH_PATH = "/zybk/api/channel/list";
    private static final String UPLOAD_PATH = "/zybk/api/channel/save";
    /**
     * Only channels of this type carry sortIndex. For every other type it is neither read nor
     * written.
     */
    private static final int TYPE_ACTIVITY = 2;

    private static final ChannelStringUtil INSTANCE = new ChannelStringUtil();

    public static ChannelStringUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the server layout; {@code params} (e.g. "&categories=1", may be null) is added to
     * the query. The listener gets the response text with event 5.
     */
    public void fetch(HttpEventListener2 listener, String params) {
        String url = URL.URL_BASE_PHP + FETCH_PATH;
        // A null or empty params leaves the URL without a query. A leading "&" is dropped, so
        // "&categories=1" becomes "?categories=1" and not "?&categories=1".
        if (!TextUtils.isEmpty(params)) {
            url += "?" + (params.startsWith("&") ? params.substring(1) : params);
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        // appendURLParam adds the app's common parameters after the query built above. The answer
        // goes to the listener set on the line before.
        channel.request(URL.appendURLParam(url), 0, 1);
    }

    /** Sends the user's layout (my, more, ownActivity, version, updateTime) as a form POST. */
    public void upload(ChannelInfo info, HttpEventListener2 listener) {
        // activity, channels and fetchTime are not sent. The array fields go out as the text
        // stored in info, so they are not reformatted here.
        Map<String, String> form = new HashMap<>();
        form.put("my", info.myJson);
        form.put("more", info.moreJson);
        form.put("ownActivity", info.ownActivityJson);
        form.put("version", String.valueOf(info.version));
        form.put("updateTime", String.valueOf(info.updateTime));
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + UPLOAD_PATH), form);
    }

    /**
     * Reads a layout (bare or wrapped in a server answer); null for empty or invalid text or a
     * non-zero server code. A missing fetchTime means "fetched now".
     */
    public ChannelInfo parseInfo(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // A "code" field marks a server envelope. A missing or non-numeric code reads as -1
            // and is rejected. For example {"code":0,"body":{...}} is unwrapped, {"code":3} gives
            // null, and {"code":0} with no object body also gives null.
            if (json.has("code")) {
                if (json.optInt("code", -1) != 0) {
                    return null;
                }
                json = json.optJSONObject("body");
                if (json == null) {
                    return null;
                }
            }
            ChannelInfo info = new ChannelInfo();
            // A missing or non-array field becomes "[]", so every array field of the result is
            // valid array text.
            info.myJson = arrayText(json, "my");
            info.moreJson = arrayText(json, "more");
            info.activityJson = arrayText(json, "activity");
            info.ownActivityJson = arrayText(json, "ownActivity");
            info.channelJson = arrayText(json, "channels");
            // optInt and optLong give 0 when the field is missing.
            info.version = json.optInt("version");
            info.updateTime = json.optLong("updateTime");
            // The fallback is the current time in seconds (milliseconds / 1000). A server answer
            // has no fetchTime, so it is stamped with the time it was read. A copy saved by toJson
            // keeps its stored time.
            info.fetchTime = json.optLong("fetchTime", System.currentTimeMillis() / 1000);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The layout as text that {@link #parseInfo} reads back. */
    public String toJson(ChannelInfo info) {
        try {
            JSONObject json = new JSONObject();
            // parseArray turns null or invalid field text into an empty array, so a damaged field
            // is written as [] and does not fail the whole layout.
            json.put("my", parseArray(info.myJson));
            json.put("more", parseArray(info.moreJson));
            json.put("activity", parseArray(info.activityJson));
            json.put("ownActivity", parseArray(info.ownActivityJson));
            json.put("channels", parseArray(info.channelJson));
            json.put("version", info.version);
            json.put("updateTime", info.updateTime);
            json.put("fetchTime", info.fetchTime);
            return json.toString();
        } catch (JSONException e) {
            // put with these value types only throws for a null name or a non-finite number, and
            // neither can occur here. That is why the exception is rethrown unchecked instead of
            // declared.
            throw new IllegalStateException(e);
        }
    }

    /** The channels of a JSON array text; empty (never null) for empty or invalid text. */
    public static ArrayList<Channel> parseChannels(String json, int type) {
        ArrayList<Channel> list = new ArrayList<>();
        JSONArray array = parseArray(json);
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects, such as a bare string or number, are skipped, so the
            // list can be shorter than the array.
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            Channel channel = new Channel();
            // Missing fields default to "" and false, so the parsed Channel fields are never null.
            channel.id = o.optString("id", "");
            channel.name = o.optString("name", "");
            channel.url = o.optString("url", "");
            channel.isNative = o.optBoolean("isNative", false);
            if (type == TYPE_ACTIVITY) {
                // -1 marks an activity channel that has no position.
                channel.sortIndex = o.optInt("sortIndex", -1);
            }
            list.add(channel);
        }
        return list;
    }

    /** The channel ids of a sort list (array of ids or of objects with "id"). */
    public static ArrayList<String> parseIds(String json) {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray array = parseArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Both shapes are read: ["a","b"] and [{"id":"a"}] both give [a, b]. optString turns a
            // number into its text, so 7 becomes "7".
            String id = o != null ? o.optString("id", "") : array.optString(i, "");
            // Empty ids are dropped, so [{"name":"x"}] gives an empty list.
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The channels as JSON array text ({@link #parseChannels} reads it back). */
    public static String toJson(ArrayList<Channel> channels, int type) {
        JSONArray array = new JSONArray();
        // A null list gives "[]".
        if (channels != null) {
            try {
                for (Channel c : channels) {
                    if (c == null) {
                        continue;
                    }
                    JSONObject o = new JSONObject();
                    // Null fields are written as "", the same defaults parseChannels uses, so a
                    // read after a write gives the same values.
                    o.put("id", c.id == null ? "" : c.id);
                    o.put("name", c.name == null ? "" : c.name);
                    o.put("url", c.url == null ? "" : c.url);
                    o.put("isNative", c.isNative);
                    if (type == TYPE_ACTIVITY) {
                        o.put("sortIndex", c.sortIndex);
                    }
                    array.put(o);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array.toString();
    }

    /**
     * Returns the named array re-serialised, or "[]" when the field is missing or not an array.
     */
    private static String arrayText(JSONObject json, String name) {
        JSONArray array = json.optJSONArray(name);
        return array == null ? "[]" : array.toString();
    }

    /**
     * Never returns null: null, empty or unparsable text all give a new empty array.
     */
    private static JSONArray parseArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    /** The ids as a JSON array text ({@link #parseIds} reads it back). */
    public static String toIdJson(ArrayList<String> ids) {
        JSONArray array = new JSONArray();
        // A null list gives "[]". parseIds drops any entry that reads back empty.
        if (ids != null) {
            for (String id : ids) {
                array.put(id);
            }
        }
        return array.toString();
    }
}
