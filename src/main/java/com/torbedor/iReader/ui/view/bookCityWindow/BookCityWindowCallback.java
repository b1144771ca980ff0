package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Callback of the book-store window shown over the reader, registered with
 * {@link BookCityWindowHelper#setCallback}. Its methods come with the reader's store window.
 */
public interface BookCityWindowCallback {
}
