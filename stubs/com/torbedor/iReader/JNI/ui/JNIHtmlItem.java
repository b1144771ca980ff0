// A plain stand-in for the app's native layout and rendering engine: an HTML page handed to it: its path and/or its raw bytes.
package com.torbedor.iReader.JNI.ui;

public class JNIHtmlItem {

    public String htmlPath;

    public byte[] htmlData;
}
