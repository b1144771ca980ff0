package com.torbedor.iReader.account;

/** Result of an {@link com.torbedor.iReader.account.Login.model.OauthLoginRequest}. */
public interface OauthLoginCallback {

    /** The platform agreed; the login request is about to be sent to the server. */
    void onStart();

    /** The login ended: success, or the error code and the message to show. */
    void onResult(boolean success, int errCode, String errMsg);

    /** The request is over (after {@link #onResult}). */
    void onFinish();
}
