/*
 * Lazily creates one shared WeChat API object and registers the app id with WeChat again on each
 * fetch; WXAuthHandler gets it here to send login requests.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the app's one WeChat open-SDK API object. Every {@link #getApi(Context)} registers the app
 * with WeChat again, so a caller that fetches the API after WeChat asked for a refresh
 * (ConstantsAPI.ACTION_REFRESH_WXAPP) is registered anew.
 */
public final class WXApiManager {

    /** The app's WeChat open-platform app id. None is configured in this build. */
    public static final String WX_APP_ID = "";

    private static IWXAPI api;

    private WXApiManager() {
    }

    /** The API object for {@link #WX_APP_ID}, created on first use and registered with WeChat. */
    public static synchronized IWXAPI getApi(Context context) {
        if (api == null) {
            // The application context is used so the static object never keeps an Activity alive.
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, true);
        }
        api.registerApp(WX_APP_ID);
        return api;
    }
}
