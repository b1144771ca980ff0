// A plain stand-in for the app's native layout and rendering engine: told how dividing the book into pages goes.
package com.torbedor.iReader.JNI.engine;

public abstract class JNIDividePageCallback {

    public abstract void onStart();

    /** {@code value}: pages divided so far, or 99 when done. */
    public abstract void onChange(int value);

    public abstract void onEnd();
}
