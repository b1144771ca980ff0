package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.Device;

/**
 * Quick network checks.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True when the device is offline ({@link Device#getNetType()} is -1). */
    public static boolean isNetworkInvalid() {
        return Device.getNetType() == -1;
    }
}
