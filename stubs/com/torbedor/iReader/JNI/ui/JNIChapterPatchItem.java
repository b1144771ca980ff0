// A plain stand-in for the app's native layout and rendering engine: a piece of HTML the engine adds to a chapter.
package com.torbedor.iReader.JNI.ui;

public class JNIChapterPatchItem {

    public String id;

    public String htmlPath;

    public byte[] htmlData;

    public JNIChapterPatchItem(String id, String htmlPath, byte[] htmlData) {
        this.id = id;
        this.htmlPath = htmlPath;
        this.htmlData = htmlData;
    }
}
