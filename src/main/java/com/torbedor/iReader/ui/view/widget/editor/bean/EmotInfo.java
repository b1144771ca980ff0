/*
 * Public fields only; ZyEditorEmotView fills them and shows sticker_str in its cells.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

/** One emoticon of a pack: its id, name and the text that stands for it. */
public class EmotInfo {
    public String id;
    public String name;
    public String sticker_str;
}
