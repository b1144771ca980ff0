/*
 * One callback, fired once each time the window is dismissed.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when the shelf's book-city window closes.
 */
public interface BookCityListener {
    void onCityClosed();
}
