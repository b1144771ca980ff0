/*
 * Carries one book of a list as parseBooks fills it, plus a Temp note. BookListDetailAdapter shows
 * that note instead of mBookIntruduce when temp.edited is set and the adapter is not in edit mode.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/** A book in a book list, with the list owner's note on it ({@link #temp} holds an unsaved edit). */
public class BeanDetailBook extends AbsBeanDetail {

    public String mBookName;
    public String mAuthor;
    public String mBookCoverUrl;
    /** The list owner's note on the book. */
    public String mBookIntruduce;
    public Temp temp = new Temp();

    /** A note edited in the edit screen and not yet shown from the server's answer. */
    public static class Temp implements Serializable {
        public boolean edited;
        public String description;
    }
}
