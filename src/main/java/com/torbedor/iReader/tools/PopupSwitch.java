package com.torbedor.iReader.tools;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The server-set switch of the reader's VIP promotion popup, kept in the app's preferences under
 * {@link #KEY}. Off until the configuration turns it on.
 */
public final class PopupSwitch {

    public static final String KEY = "reader_vip_popup_switch";

    private PopupSwitch() {
    }

    public static boolean isEnabled() {
        return SPHelper.getInstance().getBoolean(KEY, false);
    }
}
