/*
 * A fixed switch that always reports the book-city window as enabled.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Switch of the shelf's book-city window. The window is part of this build, so it is enabled;
 * whether it shows depends on the server giving it an address.
 */
public final class BookCityHelper {

    private BookCityHelper() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
