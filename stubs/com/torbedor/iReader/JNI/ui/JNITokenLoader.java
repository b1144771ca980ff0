// A plain stand-in for the app's native layout and rendering engine: where it asks for a DRM token.
package com.torbedor.iReader.JNI.ui;

public interface JNITokenLoader {

    byte[] loadToken(int pageIndex, int offsetDelta);
}
