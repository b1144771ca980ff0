package com.torbedor.net;

/**
 * Payload of event 11: an HTTP status outside 2xx and the response body as text.
 */
public class ErrStatusEvent {
    public int statusCode;
    public String data;
}
