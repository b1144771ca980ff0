package com.torbedor.iReader.module.proxy;

/**
 * Hands out the module proxies. The account proxy is built in; no ad plugin ships with the app,
 * so {@link AdProxy} (and any other plugin proxy) is null, which callers read as "no ad".
 */
public class ProxyFactory {

    private static final AccountProxy ACCOUNT_PROXY = new AccountProxy();

    public static <T> T createProxy(Class<T> type) {
        if (type == AccountProxy.class) {
            return type.cast(ACCOUNT_PROXY);
        }
        return null;
    }
}
