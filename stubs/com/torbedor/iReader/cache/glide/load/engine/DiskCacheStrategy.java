// Stand-in for the app's repackaged image loader: what a load keeps on disk (NONE: nothing, it is fetched again).
package com.torbedor.iReader.cache.glide.load.engine;

public enum DiskCacheStrategy {
    ALL, NONE, SOURCE, RESULT
}
