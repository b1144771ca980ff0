/*
 * Checked exception that carries a message and, through the two-argument constructor, the
 * throwable that caused the failure.
 */
package com.torbedor.iReader.cache.base;

/**
 * Why an image could not be loaded (see {@link com.torbedor.iReader.cache.VolleyLoader}).
 */
public class ErrorVolley extends Exception {

    public ErrorVolley(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorVolley(String message) {
        super(message);
    }
}
