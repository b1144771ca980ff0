package com.torbedor.net;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host name to address table handed out by the server's signed DNS config (domain -> IPs).
 * {@link #setHosts} replaces the whole table. The HTTP stack resolves names through the system
 * resolver and does not consult the table yet.
 */
public final class DnsCache {

    private static volatile Map<String, List<InetAddress>> hosts = new ConcurrentHashMap<>();

    private DnsCache() {
    }

    /** Replaces the table; null clears it. */
    public static void setHosts(ConcurrentHashMap<String, List<InetAddress>> table) {
        hosts = table == null ? new ConcurrentHashMap<String, List<InetAddress>>() : table;
    }
}
