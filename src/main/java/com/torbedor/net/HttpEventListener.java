/*
 * Single callback: the caller passes cached reply text, and the boolean says whether that text
 * sufficed.
 */
package com.torbedor.net;

/**
 * A listener that can take a cached reply before the network answers: {@link #isCacheAvailable}
 * gets the cached text and says whether it was usable.
 */
public interface HttpEventListener {

    boolean isCacheAvailable(String cached);
}
