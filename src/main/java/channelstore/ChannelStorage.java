/*
 * Saves and loads the channel layout as one string entry; ChannelStringUtil converts between
 * ChannelInfo and that text in both directions.
 */
package channelstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.ChannelInfo;

import channelsync.ChannelStringUtil;

/**
 * Keeps the user's channel layout in the SharedPreferences file "channel_store" (as the text of
 * {@link ChannelStringUtil#toJson(ChannelInfo)}).
 */
public class ChannelStorage {

    private static final String KEY = "channel_info";
    private static final ChannelStorage INSTANCE = new ChannelStorage();


    public static ChannelStorage getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        // The preferences are looked up on every call rather than held in a field.
        return APP.getAppContext().getSharedPreferences("channel_store", Context.MODE_PRIVATE);
    }

    /** The saved layout, null when none is saved. */
    public ChannelInfo getLocalInfo() {
        return ChannelStringUtil.getInstance().parseInfo(prefs().getString(KEY, ""));
    }

    public void save(ChannelInfo info) {
        // Saving null removes the entry instead of writing anything, so getLocalInfo then reads no
        // saved text.
        if (info == null) {
            clear(null);
            return;
        }
        // apply writes in the background; a read right after sees the new value in memory.
        prefs().edit().putString(KEY, ChannelStringUtil.getInstance().toJson(info)).apply();
    }

    /** Deletes the saved layout (the argument is not needed; callers pass the info they drop). */
    public void clear(ChannelInfo info) {
        prefs().edit().remove(KEY).apply();
    }
}
