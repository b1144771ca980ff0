package com.torbedor.iReader.bookshelf.item;

/**
 * A book in a shelf cell; the same data as {@link BookItem2}.
 */
public class ShelfBookItem extends BookItem2 {
}
