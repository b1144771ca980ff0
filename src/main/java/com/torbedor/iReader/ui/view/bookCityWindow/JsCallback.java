/*
 * One method; the page's script argument arrives unparsed.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/** A call from the page's script into the reader, with its argument as a JSON string. */
public interface JsCallback {
    void onCall(String jsonString);
}
