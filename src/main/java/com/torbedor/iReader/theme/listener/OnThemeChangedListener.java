package com.torbedor.iReader.theme.listener;

/**
 * Implemented by views that redraw themselves when the theme (day/night or skin) changes.
 */
public interface OnThemeChangedListener {

    /**
     * @param isChangeDay true if the change is a switch between day and night
     */
    void onThemeChanged(boolean isChangeDay);
}
