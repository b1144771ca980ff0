/*
 * Answers whether the device is offline by asking NetworkUtil.isNetworkInvalid.
 */
package com.torbedor.iReader.tools;

/** The device's network state. */
public final class NetworkStatus {

    private NetworkStatus() {
    }

    /** True when the device is offline (see {@link NetworkUtil#isNetworkInvalid()}). */
    public static boolean isNoNetwork() {
        return NetworkUtil.isNetworkInvalid();
    }
}
