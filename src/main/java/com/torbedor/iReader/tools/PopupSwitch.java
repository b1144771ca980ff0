/*
 * Reads one boolean switch from the app's preferences through SPHelper.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The switch of the reader's VIP promotion popup, read from the app's preferences under
 * {@link #KEY}. Nothing in the app writes the key (no server setting names it), so it reads off.
 */
public final class PopupSwitch {

    public static final String KEY = "reader_vip_popup_switch";

    private PopupSwitch() {
    }

    public static boolean isEnabled() {
        // A missing key reads as false.
        return SPHelper.getInstance().getBoolean(KEY, false);
    }
}
