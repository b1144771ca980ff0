package com.torbedor.iReader.account;

/** Progress and result of a {@link SmsLoginRequest}. */
public interface SmsLoginCallback {

    /** The SMS login has started. */
    void onStart();

    /**
     * The SMS login ended.
     *
     * @param success     true when the server logged the user in
     * @param extra       not used by the request (always null)
     * @param errno       0 on success, else the server's code or a SmsLoginRequest.ERROR_* value
     * @param msg         a message for the user ("" when none)
     * @param loginData   the login answer's body (JSON) on success, else null
     * @param loginFlag   true when a user was logged in
     * @param accountFlag true when the login switched to another account
     */
    void onComplete(boolean success, Object extra, int errno, String msg, String loginData, boolean loginFlag,
            boolean accountFlag);
}
