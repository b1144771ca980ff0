/*
 * Implemented to follow one popup through its three states.
 */
package com.torbedor.iReader.read.ui;

/** Told when a popup over the page is shown, hidden (still alive) or dismissed (gone). */
public interface OnPopupStateListener {
    void onShow();

    void onHide();

    void onDismiss();
}
