package com.torbedor.iReader.account;

/** Result of a {@link ThirdPartyBindRequest}. */
public interface ThirdPartyBindCallback {

    /** The platform agreed; the bind request is about to be sent to the server. */
    void onStart();

    /** The binding ended: success, or the message to show. */
    void onResult(boolean success, String errMsg);

    /** The request is over (after {@link #onResult}). */
    void onFinish();
}
