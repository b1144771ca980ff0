package com.torbedor.iReader.core.softUpdate;
import com.torbedor.iReader.DB.SPHelperTemp;

import android.app.Activity;

/**
 * The app's self-update flow. Update offers arrive with the server config answer (handleUpdate)
 * and the offer dialog is SoftUpdateDialog; both come in a later issue. Until then there is no
 * offer, so these calls have nothing to do.
 */
public final class SoftUpdateHelper {

    private SoftUpdateHelper() {
    }

    /** Start-up hook of the update flow; nothing to prepare while no offer can arrive. */
    public static void init() {
    }

    /** Asks for a fresh update offer; the request is part of the server config (later issue). */
    public static void checkUpdate() {
    }

    /** Shows the pending update offer on {@code activity}; there is none in this build. */
    public static void showUpdate(Activity activity) {
    }

    /**
     * Keeps an update offer of the server's message channel (SPHelperTemp "soft_update_offer")
     * for the update dialog, which comes in a later issue. {@code fromChannel} is true for offers
     * pushed by the channel; an empty offer is ignored.
     */
    public static void handleUpdate(String data, boolean fromChannel) {
        if (data != null && data.length() > 0) {
            SPHelperTemp.getInstance().setString("soft_update_offer", data);
        }
    }
}
