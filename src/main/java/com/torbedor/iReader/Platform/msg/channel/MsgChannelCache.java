/*
 * Wraps one private SharedPreferences file. MsgChannelClient writes the channel's cache entries
 * and each config value here, and reads the stored value back as a config's previous value.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Last value received on the message channel per key (config message id or cache key), kept in
 * the SharedPreferences file "msg_channel". Removing a key makes the next delivery count as new.
 */
public class MsgChannelCache {

    private static final MsgChannelCache INSTANCE = new MsgChannelCache();


    public static MsgChannelCache getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        // The file is looked up through the app context on every call, so the app context must
        // already be set.
        return APP.getAppContext().getSharedPreferences("msg_channel", Context.MODE_PRIVATE);
    }

    /** The cached value, "" when none. */
    public String getMsg(String key) {
        return prefs().getString(key, "");
    }

    public void putMsg(String key, String value) {
        // null is stored as "", so getMsg cannot tell a stored empty value from a missing key;
        // apply writes in the background, but the next read already sees the new value.
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    public void removeMsg(String key) {
        prefs().edit().remove(key).apply();
    }
}
