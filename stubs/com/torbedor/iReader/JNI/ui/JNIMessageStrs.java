// A plain stand-in for the app's native layout and rendering engine: two strings sent with a message.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageStrs {

    public String str1;

    public String str2;
}
