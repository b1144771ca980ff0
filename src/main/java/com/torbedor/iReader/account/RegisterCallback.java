package com.torbedor.iReader.account;

/** Result of a {@link RegisterRequest}. */
public interface RegisterCallback {

    /** The request is about to be sent. */
    void onStart();

    /** The request ended: {@code ok} when the new account was stored; the server's code (-1 without an answer). */
    void onComplete(boolean ok, int code);
}
