/*
 * The JSON string arrives as the page sent it, unparsed here.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * The page shown in a window asks to close it. The JSON string may hold "callback", "data",
 * "beforeClose" and "location" keys, which the receiver runs on the page around the close.
 */
public interface WindowCallback {
    void onCloseRequest(String jsonString);
}
