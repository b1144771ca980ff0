/*
 * A plain data holder with public fields and no behaviour. Its fields give the book's identity,
 * its place on the shelf, and its file and cover, and nothing here checks that they agree.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * Where the open-book animation should end when the reader closes: which book, whether it is
 * on the shelf (or in a folder) and how to locate it.
 */
public class ShelfAnimTarget {

    /** Online book id, as a string. */
    public String bookId;
    /** 1: locate the book's cell on the shelf. */
    public int locateType;
    /** The book is a loose shelf item, not inside a folder. */
    public boolean inShelf;
    /** The book's folder is the one currently open. */
    public boolean isOpened;
    public int resourceType;
    public String file;
    public String coverPath;
    public int type;
    public String name;
    public boolean isFolder;
}
