package com.torbedor.net;

/**
 * The listener an {@link HttpChannel} answers on the main thread (see {@link HttpEventListener2}
 * for the events), under the name the reader's code uses.
 */
public interface OnHttpEventListener extends HttpEventListener2 {
}
