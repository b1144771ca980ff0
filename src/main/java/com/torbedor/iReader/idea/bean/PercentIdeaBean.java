/*
 * Marks a page idea: isPercent returns true and getGroupId always returns -1, whatever the groupId
 * field holds, so it never falls into a paragraph group.
 */
package com.torbedor.iReader.idea.bean;

/**
 * An idea written on a whole page rather than on a highlighted passage: it sits at
 * {@link #percent} of its chapter ({@link IdeaBean#chapterId}, one-based) of the book with the
 * shelf id {@link #bookId}. Stored by ideastore.IdeaStore.
 */
public class PercentIdeaBean extends LocalIdeaBean {

    /** The shelf id (BookItem.mID) of the book. */
    public long bookId;
    /** Position in the chapter, 0 (start) to 1 (end). */
    public float percent;
    public String chapterName;

    @Override
    public boolean isPercent() {
        return true;
    }

    @Override
    public double getGroupId() {
        return -1;
    }
}
