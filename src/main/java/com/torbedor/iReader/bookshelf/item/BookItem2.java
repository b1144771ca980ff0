/*
 * A plain, mutable holder for a booklist row, filled column by column in BookShelfManager.toItem,
 * with its own download-state object.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * One book as the shelf shows it: a row of the booklist table plus the shelf state (its folder
 * class and its download state).
 */
public class BookItem2 {

    /** Row id in the booklist table. */
    public long id;
    /** Online book id; 0 for a local file. */
    public int bookId;
    /** Id of the online edition when {@link #sourceType} is 1. */
    public int onlineId;
    public String bookName;
    public String filePath;
    public String coverPath;
    /** File type (1 TXT, 3/4 CHM/HTML, 12 PDF, 14-22 Office, 26/27 audio, 29 ...). */
    public int type;
    public int kind;
    public int sourceType;
    public int source;
    public int resourceType;
    /** Last read position as stored by the reader. */
    public String readPosition;
    public int relationType;
    public int bindId;
    /** The folder (class) the book is in; the shelf itself is "书架". */
    public String className;
    /** Download state of the file. */
    public BookItemState downloadInfo = new BookItemState();
}
