/*
 * Serializable base entry of a book list that holds only the book's id, which subclasses extend
 * with display data.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/** One entry of a book list: the book's id; {@link BeanDetailBook} adds what the list shows. */
public class AbsBeanDetail implements Serializable {

    public String mBookId;
}
