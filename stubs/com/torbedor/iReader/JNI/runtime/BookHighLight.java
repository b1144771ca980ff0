// A plain stand-in for the app's native layout and rendering engine: a highlight or note in a book, between two positions (see core's position strings).
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;

public class BookHighLight {

    public long id;

    public int color;

    public String positionS;

    public String positionE;

    /** The highlighted text. */
    public String summary;

    /** The note written on it. */
    public String remark;

    public String unique;

    public boolean hasRemark;

    // TODO when the idea bean exists: its public field mIdea, and isPrivate() from mIdea.noteType == 1

    /** 1 for a note (it has a remark), 0 for a plain highlight. */
    public int getType() {
        return hasRemark ? 1 : 0;
    }

    /** The group is the character offset the highlight starts at in its chapter (see LayoutCore.highlightParagraph). */
    public double getGroupId() {
        int[] p = core.parsePosition(positionS);
        return p == null ? 0 : p[1];
    }
}
