package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Holds the callback and listener of the book-store window; the shelf clears both on exit.
 */
public class BookCityWindowHelper {

    private static final BookCityWindowHelper INSTANCE = new BookCityWindowHelper();

    private BookCityWindowCallback callback;
    private BookCityWindowListener listener;

    private BookCityWindowHelper() {
    }

    public static BookCityWindowHelper getInstance() {
        return INSTANCE;
    }

    public void setCallback(BookCityWindowCallback callback) {
        this.callback = callback;
    }

    public void setListener(BookCityWindowListener listener) {
        this.listener = listener;
    }
}
