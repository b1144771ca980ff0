/*
 * Caches the saved push channel in a volatile field. refresh() reads it from SPHelper, falling
 * back to the default when it is missing or empty; getChannel() returns the cached value without
 * reading storage.
 */
package push;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The push channel this device uses, saved under {@link #KEY_CHANNEL}; "youmeng" (the only
 * channel served) when none was saved.
 */
public final class PushChannelManager {
    public static final String KEY_CHANNEL = "push_channel";
    public static final String DEFAULT_CHANNEL = "youmeng";
    private static final PushChannelManager INSTANCE = new PushChannelManager();

    private volatile String channel;

    private PushChannelManager() {
    }

    public static PushChannelManager getInstance() {
        return INSTANCE;
    }

    /** The channel last read by {@link #refresh()}, or null before. */
    public String getChannel() {
        return channel;
    }

    /** Rereads the saved channel. */
    public void refresh() {
        String saved = SPHelper.getInstance().getString(KEY_CHANNEL, null);
        // A missing key (null) and an empty saved value both fall back to the default channel.
        channel = TextUtils.isEmpty(saved) ? DEFAULT_CHANNEL : saved;
    }
}
