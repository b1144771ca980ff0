/*
 * Holds the process-wide advertising ID that AdInitTask writes. getAdvertisingId returns a fixed
 * placeholder on emulators; otherwise it returns the stored value, which is null until a fetch
 * succeeds.
 */
package com.alberia.ads;

import com.alberia.core.DeviceUtils;

public final class AdvertisingId {

    public static String advertisingId = null;
    
    public interface Callback2 {

        void onComplete();
    }

    public static String getAdvertisingId() {
        if (DeviceUtils.isEmulator()) {
            return "GAID_EMULATOR";
        }
        return advertisingId;
    }
}
