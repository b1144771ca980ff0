// A plain stand-in for the app's native layout and rendering engine: told when a jump has landed.
package com.torbedor.iReader.JNI.ui;

public abstract class JNINavigationCallback {

    public abstract void onNavigationSuccess();
}
