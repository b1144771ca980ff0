package com.torbedor.iReader.account;

/** Result of a {@link PhoneCodeRequest}. */
public interface PhoneCodeCallback {

    /** The request is about to be sent. */
    void onStart();

    /**
     * The request ended: {@code ok} when the code was sent, the server's {@code code} and
     * {@code msg}, the send type asked for, and the seconds to wait (or the sends left).
     */
    void onComplete(boolean ok, int code, String msg, int sendType, int interval);
}
