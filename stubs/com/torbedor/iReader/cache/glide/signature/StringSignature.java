// Stand-in for the app's repackaged image loader: a text that tells a load's cached result apart (a new text misses the old one).
package com.torbedor.iReader.cache.glide.signature;

public final class StringSignature {
    private final String signature;

    public StringSignature(String signature) {
        this.signature = signature == null ? "" : signature;
    }

    @Override
    public String toString() {
        return signature;
    }
}
