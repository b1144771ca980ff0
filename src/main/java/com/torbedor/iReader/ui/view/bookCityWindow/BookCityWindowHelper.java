/*
 * A single shared instance keeps the store window's callback and listener, a map of CommonWindows
 * keyed by int id, and the receivers for the page's script calls. WindowWebView's bridge posts to
 * the view's thread and then calls call() or requestClose(), which hand the JSON string to
 * whichever JsCallback or WindowCallback is set at that moment; with none set the call is dropped.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import java.util.Map;
import java.util.HashMap;

/**
 * Holds the callback and listener of the book-store window; the shelf clears both on exit.
 */
public class BookCityWindowHelper {

    private static final BookCityWindowHelper INSTANCE = new BookCityWindowHelper();

    private BookCityWindowCallback callback;
    private BookCityWindowListener listener;
    /**
     * One window per id; adding under an id already used replaces the earlier entry.
     */
    private final Map<Integer, CommonWindow> windows = new HashMap<>();
    private WindowCallback windowCallback;
    private JsCallback jsCallback;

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

    /** Registers {@code window} under {@code id}. */
    public void addWindow(int id, CommonWindow window) {
        windows.put(id, window);
    }

    /** Closes {@code window} (the one under {@code id}); it stays registered. */
    public void close(int id, CommonWindow window) {
        // An explicit window wins over the registered one; a repeated close is harmless since
        // CommonWindow.close runs only once.
        CommonWindow target = window != null ? window : windows.get(id);
        if (target != null) {
            target.close();
        }
    }

    /** Closes {@code window} and drops it from the windows registered under {@code id}. */
    public void closeWindow(int id, CommonWindow window) {
        close(id, window);
        // The id's entry is removed even when the closed window was passed in and differs from the
        // registered one.
        windows.remove(id);
    }

    /** Where the open window's page sends its close requests; null clears it. */
    public void setWindowCallback(WindowCallback callback) {
        this.windowCallback = callback;
    }

    /** Where the open window's page sends its other calls; null clears it. */
    public void setJsCallback(JsCallback callback) {
        this.jsCallback = callback;
    }

    /** The page in the open window calls the app with {@code jsonString}; on the main thread. */
    void call(String jsonString) {
        // The field is read once, so the null check and the call use the same receiver.
        JsCallback callback = jsCallback;
        if (callback != null) {
            callback.onCall(jsonString);
        }
    }

    /** The page in the open window asks to close it (see {@link WindowCallback}); on the main thread. */
    void requestClose(String jsonString) {
        WindowCallback callback = windowCallback;
        if (callback != null) {
            callback.onCloseRequest(jsonString);
        }
    }
}
