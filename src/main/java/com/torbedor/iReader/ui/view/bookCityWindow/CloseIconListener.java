/*
 * One callback; when set it replaces the window's own close.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/** Told when the close icon in the title bar of a {@link CommonWindow} is tapped. */
public interface CloseIconListener {
    void onClose();
}
