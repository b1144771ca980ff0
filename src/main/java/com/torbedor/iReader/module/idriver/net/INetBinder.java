package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;

import java.util.Map;

/**
 * The network driver the host hands to plugins. Each request method starts an asynchronous
 * request whose events go to the {@link IHttpListener} and returns a handle for
 * {@link #cancelHttpChannel}.
 */
public interface INetBinder extends IBinder {

    /** Fetches the address as text; {@code header} non-null is sent as the request body. */
    int getUrlString(String url, byte[] header, int method, IHttpListener listener);

    /** Posts {@code params} as a form and answers the body as text. */
    int getUrlString(String url, Map params, IHttpListener listener);

    /** Fetches the address (posting {@code header} when non-null) and answers the raw bytes. */
    int getUrlByteArray(String url, byte[] header, IHttpListener listener);

    /** Downloads the address into the file {@code fileName}. */
    int getUrlFile(String url, String fileName, IHttpListener listener);

    /** Posts {@code postMap} as a form and answers the body as text. */
    int onPost(String url, Map<String, String> postMap, IHttpListener listener);

    /** Stops the request of that handle; no further event reaches its listener. */
    void cancelHttpChannel(int handle);

    /** Adds the request signature (timestamp, sign) to {@code param}. */
    void addSignParam(Map<String, String> param);

    /** Adds the common client parameters to an address, without a signature. */
    String appendURLParamNoSign(String text);

    /** Base address of the app's server. */
    String getPhpBaseUrl();
}
