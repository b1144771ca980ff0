// Stand-in for the app's repackaged image loader: the load a target's resource came from (its address or file).
package com.torbedor.iReader.cache.glide.request;

public final class GenericRequest {
    private final String model;

    public GenericRequest(String model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return model;
    }
}
