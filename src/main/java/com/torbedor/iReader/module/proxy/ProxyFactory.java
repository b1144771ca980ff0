/*
 * Maps a requested proxy type to one of two shared instances created when the class loads, so
 * every caller gets the same object for a given type.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.ad.AdPlugin;

/**
 * Hands out the module proxies: the account proxy built in, and the ad plugin's {@link AdProxy}
 * ({@link AdPlugin}); any other plugin proxy is null.
 */
public class ProxyFactory {

    private static final AccountProxy ACCOUNT_PROXY = new AccountProxy();
    private static final AdProxy AD_PROXY = new AdPlugin();

    /**
     * Matches by exact class identity, so a subclass or any other interface returns null;
     * type.cast keeps the result typed without an unchecked cast.
     */
    public static <T> T createProxy(Class<T> type) {
        if (type == AccountProxy.class) {
            return type.cast(ACCOUNT_PROXY);
        }
        if (type == AdProxy.class) {
            return type.cast(AD_PROXY);
        }
        return null;
    }
}
