// Stand-in for the app's repackaged image loader: how soon a load runs.
package com.torbedor.iReader.cache.glide;

public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
