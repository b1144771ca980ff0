/*
 * Plain data holder that carries a failing HTTP status code and its response body to plugins.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Payload of event 11 for plugins: an HTTP status outside 2xx and the response body as text.
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
