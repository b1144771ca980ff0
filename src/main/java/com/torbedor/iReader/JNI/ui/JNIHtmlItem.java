package com.torbedor.iReader.JNI.ui;

/**
 * An HTML page handed to the reading core: its path and/or its raw bytes.
 */
public class JNIHtmlItem {

    public String htmlPath;

    public byte[] htmlData;
}
