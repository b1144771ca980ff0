/*
 * Exception that carries a server error code in mCode next to the reply's message; DiscoverData
 * throws it for a non-zero code.
 */
package com.torbedor.iReader.exception;

/**
 * A server reply that was well-formed JSON but carried an error {@code code}; the code is kept in
 * {@link #mCode} (for example 50000: the login has expired).
 */
public class JSONCodeException extends Exception {

    public final int mCode;

    public JSONCodeException(int code, String message) {
        super(message);
        mCode = code;
    }
}
