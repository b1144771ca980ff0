/*
 * Two network checks: one reads the offline state from Device's network type, the other searches
 * the network interfaces for a local IPv4 address.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.Device;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Quick network checks.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True when the device is offline ({@link Device#getNetType()} is -1). */
    public static boolean isNetworkInvalid() {
        // Only the value -1 from Device.getNetType counts as offline, and every other value as
        // online.
        return Device.getNetType() == -1;
    }

    /** The device's first IPv4 address that is not a loopback one, or "" when it has none. */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, and the null
            // check covers that.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped. The first match in the enumeration's order wins,
                    // so with Wi-Fi and mobile both up, either one may be returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            // no interface list: no address
        }
        return "";
    }
}
