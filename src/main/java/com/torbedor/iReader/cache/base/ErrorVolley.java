package com.torbedor.iReader.cache.base;

/** Why an image could not be loaded. */
public class ErrorVolley extends Exception {

    public ErrorVolley(String message) {
        super(message);
    }
}
