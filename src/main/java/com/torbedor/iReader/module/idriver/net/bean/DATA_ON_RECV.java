/*
 * Plain progress holder: recvLength against a non-negative contentLength gives the share received.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Payload of event 4 for plugins: bytes received so far and the announced length (-1 when
 * unknown).
 */
public class DATA_ON_RECV {
    public long contentLength;
    public long recvLength;
}
