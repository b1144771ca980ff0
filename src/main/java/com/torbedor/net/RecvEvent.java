/*
 * Plain holder of two counters; with contentLength -1 no fraction can be computed.
 */
package com.torbedor.net;

/**
 * Payload of event 4: bytes received so far and the announced length (-1 when unknown).
 */
public class RecvEvent {
    public long contentLength;
    public long recvLength;
}
