/*
 * emots is final and created with the object, so it is never null; checkItemClick looks emoticons
 * up in it by identity.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import java.util.ArrayList;

/** A pack of emoticons and the size they are shown at in the text. */
public class EmotPackInfo {
    public String id;
    public String name;
    public int type;
    public int show_width;
    public int show_height;
    public final ArrayList<EmotInfo> emots = new ArrayList<EmotInfo>();
}
