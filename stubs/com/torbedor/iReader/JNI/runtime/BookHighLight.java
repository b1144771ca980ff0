// A plain stand-in for the app's native layout and rendering engine: a highlight or note in a book, between two positions (see core's position strings).
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

/**
 * A highlight is one of the reader's own ideas: it inherits the span (positionS, positionE), the
 * highlighted text (summary), the note written on it (remark) and its unique key from
 * {@link LocalIdeaBean}.
 */
public class BookHighLight extends LocalIdeaBean {

    /** The highlight's own number (the idea's {@code id} text is the server's). */
    public long id;

    public int color;

    public boolean hasRemark;

    /** Where the note sits in the book and who may see it, as sent when it is published. */
    public static class Idea {
        /** 1 private, 2 public. */
        public int noteType = NOTE_TYPE_PUBLIC;
        /** Chapter, 1-based; 0 until the note is placed. */
        public int chapterId;
        public int paragraphId;
        public int paragraphOffset;
        public long notesId;
        public String chapterName;
    }

    public Idea mIdea = new Idea();

    /** The highlight's number, as idea ids are written. */
    @Override
    public String getId() {
        return String.valueOf(id);
    }

    /** 1 for a note (it has a remark), 0 for a plain highlight. */
    public int getType() {
        return hasRemark ? 1 : 0;
    }

    /** The group is the character offset the highlight starts at in its chapter (see LayoutCore.highlightParagraph). */
    @Override
    public double getGroupId() {
        int[] p = core.parsePosition(positionS);
        return p == null ? 0 : p[1];
    }

    @Override
    public boolean isPrivate() {
        return mIdea != null && mIdea.noteType == NOTE_TYPE_PRIVATE;
    }
}
