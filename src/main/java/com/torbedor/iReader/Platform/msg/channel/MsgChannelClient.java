/*
 * Pulls take two steps: request queues a listener and a flag under the instance lock, and commit
 * drains the queue and issues one GET per pull. deliver parses each successful response. It writes
 * the cache entries, then reports each config with its previously cached value before overwriting
 * it, and finally passes task entries on. Failed or malformed responses are dropped, and nothing
 * is told.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.Context;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Client of the server's message channel. {@link #request} queues a pull, {@link #commit} sends
 * the queued pulls: GET {@code URL_BASE_PHP + "/zycl/api/msg/channel?oldUser=<Y|N>"}, answered
 * with
 * <pre>{"code":0,"body":{"config":[{"id":6,"remoteConfig":"","zyConfig":"","value":"..."}],
 *   "task":[{"type":1,"id":0,"url":"","path":"","data":"..."}],
 *   "cache":{"key":"value"}}}</pre>
 * Config values are handed to the listener with the previously cached value and then cached;
 * task messages go straight to the listener; "cache" entries are stored in
 * {@link MsgChannelCache}.
 */
public class MsgChannelClient {

    private static final String PATH = "/zycl/api/msg/channel";
    private static final MsgChannelClient INSTANCE = new MsgChannelClient();

    /**
     * Each entry is {listener, oldUser}; the listener may be null, which still updates the cache.
     */
    private final List<Object[]> pending = new ArrayList<>();

    public static MsgChannelClient getInstance() {
        return INSTANCE;
    }

    /**
     * Queues a pull for {@code listener}; {@code oldUser} is "Y" to ask for the old-user
     * messages. The context is not needed (the cache uses the application context).
     */
    public synchronized MsgChannelClient request(Context context, MsgChannelListener listener, String oldUser) {
        // Nothing is sent until commit; returning this allows request(...).commit() in one chain.
        pending.add(new Object[]{listener, oldUser});
        return this;
    }

    /** Sends every queued pull. */
    public void commit() {
        List<Object[]> requests;
        synchronized (this) {
            // The queue is copied and cleared under the lock and sent outside it, so no pull is
            // sent twice, and a request made meanwhile waits for the next commit.
            requests = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] r : requests) {
            // Any flag other than exactly "Y", including null, is sent as "N".
            send((MsgChannelListener) r[0], "Y".equals(r[1]) ? "Y" : "N");
        }
    }

    private void send(final MsgChannelListener listener, String oldUser) {
        // Each pull gets its own channel, so its callback always reaches its own listener.
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Only success events are passed on; errors are ignored and the listener is never
                // told.
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    deliver(listener, (String) msgObj);
                }
            }
        });
        channel.request(URL.appendURLParam(URL.URL_BASE_PHP + PATH + "?oldUser=" + oldUser), 0, 1);
    }

    private void deliver(MsgChannelListener listener, String response) {
        JSONObject body;
        try {
            JSONObject json = new JSONObject(response);
            body = json.optJSONObject("body");
            // A missing code counts as -1 and is rejected, as is a body that is missing or not an
            // object.
            if (json.optInt("code", -1) != 0 || body == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        MsgChannelCache cache = MsgChannelCache.getInstance();
        // Cache entries are written before the configs are read, so a cache key equal to a config
        // id, such as "6", becomes that config's previous value.
        JSONObject cached = body.optJSONObject("cache");
        if (cached != null) {
            for (Iterator<String> it = cached.keys(); it.hasNext(); ) {
                String key = it.next();
                cache.putMsg(key, cached.optString(key, ""));
            }
        }
        JSONArray configs = body.optJSONArray("config");
        for (int i = 0; configs != null && i < configs.length(); i++) {
            JSONObject c = configs.optJSONObject(i);
            if (c == null) {
                continue;
            }
            // A missing id reads as 0, so it is stored under key "0".
            int id = c.optInt("id");
            String value = c.optString("value", "");
            String key = String.valueOf(id);
            // Previous value trace: the first delivery of id 6 with value "a" reports previous ""
            // and stores "a"; a later delivery with "b" reports previous "a".
            String previous = cache.getMsg(key);
            if (listener != null) {
                listener.onConfigMessage(id, c.optString("remoteConfig", ""), c.optString("zyConfig", ""), previous, value);
            }
            // Stored even when there is no listener, so the next listener sees this value as the
            // previous one.
            cache.putMsg(key, value);
        }
        JSONArray tasks = body.optJSONArray("task");
        // Tasks go only to a listener and are not cached, so a task sent again is reported again.
        for (int i = 0; listener != null && tasks != null && i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t != null) {
                listener.onTaskMessage(t.optInt("type"), t.optInt("id"), t.optString("url", ""),
                        t.optString("path", ""), t.optString("data", ""));
            }
        }
    }
}
