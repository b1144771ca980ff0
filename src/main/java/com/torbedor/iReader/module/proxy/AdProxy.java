package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.idriver.ad.IAdBinder;

/**
 * The host's handle on the ad plugin: the plugin's {@link IAdBinder} contract. Obtained from
 * {@link ProxyFactory#createProxy}.
 */
public interface AdProxy extends IAdBinder {
}
