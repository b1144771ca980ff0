package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Listener of the book-store window shown over the reader, registered with
 * {@link BookCityWindowHelper#setListener}. Its methods come with the reader's store window.
 */
public interface BookCityWindowListener {
}
