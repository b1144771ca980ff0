// Stand-in for the Pangle (bytedance) ad SDK: no SDK is served here; loads no ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    /**
     * The config is ignored and nothing is set up, unlike Pangle's init, which starts the SDK.
     */
    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
