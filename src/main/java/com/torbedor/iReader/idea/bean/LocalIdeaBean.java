/*
 * Adds the span and edit time kept for a note on this device; isOrthersIdea always returns false
 * here, whatever isOthers holds.
 */
package com.torbedor.iReader.idea.bean;

/**
 * An idea kept on this device: it spans the book positions {@link #positionS} to
 * {@link #positionE} ("chapter:offset" strings of the layout core). {@link #style} holds the time
 * it was written or last edited, in milliseconds; note lists sort and date notes by it.
 */
public class LocalIdeaBean extends IdeaBean {

    public String positionS;
    public String positionE;
    public long style;

    @Override
    public boolean isOrthersIdea() {
        return false;
    }
}
