package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Server requests about book lists.
 */
public class BookListRequest {

    /** Path under {@link URL#URL_BASE_PHP} that makes a shareable list of several books. */
    private static final String SHARE_PATH = "/booklist/share";
    /** Path of the signed-in user's book lists (answer body [{id, name, count}]). */
    private static final String MINE_PATH = "/api/booklist/mine";
    /** Path that adds books to one of the user's lists (form fields "listId", "bookIds"). */
    private static final String ADD_PATH = "/api/booklist/add";

    /**
     * Asks the server to make a shareable list of {@code books} (form field "bookIds": their ids
     * joined by commas). {@code callback} gets 5 with the answer text
     * ({"code":"0","msg":"ok","body":{"id","name","desc","cover"}}) or 0 on failure.
     */
    public void requestShareInfo(ArrayList<BookItem2> books, final HttpCallback callback) {
        StringBuilder ids = new StringBuilder();
        for (BookItem2 book : books) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(book.bookId);
        }
        Map<String, String> params = new HashMap<>();
        params.put("bookIds", ids.toString());
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    callback.onHttpEvent(HttpEvent.EVENT_SUCCESS, msgObj);
                } else if (msgType == HttpEvent.EVENT_FAIL || msgType == HttpEvent.EVENT_ERR_STATUS) {
                    callback.onHttpEvent(HttpEvent.EVENT_FAIL, msgObj);
                }
            }
        });
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + SHARE_PATH), params);
    }

    /** Asks for the user's book lists; {@code callback} gets 5 with the answer text or 0 on failure. */
    public void requestMyLists(final HttpCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(forward(callback));
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + MINE_PATH), 0, 1);
    }

    /**
     * Adds the books {@code bookIds} to the user's list {@code listId}; {@code callback} gets 5
     * with the answer text ({"code":0,"body":{"id","name","count"}}) or 0 on failure.
     */
    public void addBooks(String listId, String[] bookIds, final HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("listId", listId);
        params.put("bookIds", android.text.TextUtils.join(",", bookIds));
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(forward(callback));
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + ADD_PATH), params);
    }

    private static HttpEventListener2 forward(final HttpCallback callback) {
        return new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    callback.onHttpEvent(HttpEvent.EVENT_SUCCESS, msgObj);
                } else if (msgType == HttpEvent.EVENT_FAIL) {
                    callback.onHttpEvent(HttpEvent.EVENT_FAIL, msgObj);
                }
            }
        };
    }
}
