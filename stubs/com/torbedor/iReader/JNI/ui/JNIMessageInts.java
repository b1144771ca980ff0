// A plain stand-in for the app's native layout and rendering engine: two numbers sent with a message.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageInts {

    public int x;

    public int y;
}
