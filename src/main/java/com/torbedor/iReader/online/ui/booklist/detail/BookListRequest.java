/*
 * Sends the book-list calls to paths under URL.URL_BASE_PHP, each through a new HttpChannel, and
 * hands the answer text on to an HttpCallback. Most calls build a form map and send it through
 * post, whose forward listener passes on only success and fail events. requestShareInfo uses its
 * own listener, which also reports an error status as a fail. Answers are passed on raw, so
 * callers parse the JSON themselves, for example with BeanDetailParser. Nothing is kept between
 * calls, so one instance can serve any number of requests.
 */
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
        // Ids are joined with a comma before every id but the first. For example, ids 12, 34 and
        // 56 give "12,34,56", and an empty list sends the field with no ids.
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
                // Unlike forward, this listener maps an error status to a fail, so the caller
                // hears about it. All other event types are dropped.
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
        // This is the only call that sends no form fields, only the URL.
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + MINE_PATH), 0, 1);
    }

    /**
     * Adds the books {@code bookIds} to the user's list {@code listId}; {@code callback} gets 5
     * with the answer text ({"code":0,"body":{"id","name","count"}}) or 0 on failure.
     */
    public void addBooks(String listId, String[] bookIds, final HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("listId", listId);
        // TextUtils.join puts commas between the ids, so {"3","9"} becomes "3,9". A null array
        // throws before any request starts.
        params.put("bookIds", android.text.TextUtils.join(",", bookIds));
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(forward(callback));
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + ADD_PATH), params);
    }

    /** Path of one list's detail (form "id", "edit"): its header, first page of books and supplements. */
    private static final String DETAIL_PATH = "/api/booklist/detail";
    /** Path of one page of a list's books (form "id", "page", "edit"). */
    private static final String BOOKS_PATH = "/api/booklist/books";
    /** Paths that like, collect and stop collecting a list (form "id"). */
    private static final String LIKE_PATH = "/api/booklist/like";
    private static final String COLLECT_PATH = "/api/booklist/collect";
    private static final String CANCEL_COLLECT_PATH = "/api/booklist/collect/cancel";
    /** Path that changes the owner's list (form "id" and the fields that change). */
    private static final String UPDATE_PATH = "/api/booklist/update";

    /**
     * Asks for the detail of list {@code id}; {@code editFlag} is "true" from the edit screen.
     * {@code callback} gets 5 with the answer text ({"code","msg":"OK","body":{...}}) or 0.
     */
    public void requestDetail(String id, String editFlag, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("edit", editFlag);
        post(DETAIL_PATH, params, callback);
    }

    /** Asks for page {@code page} (from 1) of the books of list {@code id}; the body is their array. */
    public void requestBooks(String id, int page, String editFlag, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        // The page is sent as decimal text; for example, page 2 becomes "2".
        params.put("page", String.valueOf(page));
        params.put("edit", editFlag);
        post(BOOKS_PATH, params, callback);
    }

    /** Likes list {@code id}; the answer's code is 0 on success. */
    public void like(String id, HttpCallback callback) {
        post(LIKE_PATH, idParam(id), callback);
    }

    /** Collects list {@code id}; the answer's code is 0 on success. */
    public void collect(String id, HttpCallback callback) {
        post(COLLECT_PATH, idParam(id), callback);
    }

    /** Stops collecting list {@code id}; the answer's code is 0 on success. */
    public void cancelCollect(String id, HttpCallback callback) {
        post(CANCEL_COLLECT_PATH, idParam(id), callback);
    }

    /**
     * Renames the list of {@code detail} and changes its description; a null {@code name} or
     * {@code description} stays as it is. The answer's code is 0 on success.
     */
    public void updateInfo(String name, String description, BeanDetail detail, HttpCallback callback) {
        // Starts from the list's id and then adds only the fields that change. A call with both
        // arguments null sends just the id to the update path.
        Map<String, String> params = idParam(detail.mBeanUpdate.mId);
        if (name != null) {
            params.put("name", name);
        }
        if (description != null) {
            params.put("description", description);
        }
        post(UPDATE_PATH, params, callback);
    }

    /** Sends the list's settings: whether others may add books ("can_add") and whether it is public. */
    public void updateSetting(BeanDetail detail, HttpCallback callback) {
        Map<String, String> params = idParam(detail.mBeanUpdate.mId);
        // Both settings are always sent, taken as they are from mBeanUpdate, so the caller changes
        // mCanAdd or mIsPublic there first. Renames go through updateInfo, which uses the same
        // UPDATE_PATH.
        params.put("can_add", detail.mBeanUpdate.mCanAdd);
        params.put("is_public", detail.mBeanUpdate.mIsPublic);
        post(UPDATE_PATH, params, callback);
    }

    /**
     * Returns a new mutable map, so callers can add more fields to it.
     */
    private static Map<String, String> idParam(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        return params;
    }

    /**
     * Used by the detail, page, like, collect and update calls. A new HttpChannel for each request
     * means that concurrent calls never share a listener.
     */
    private static void post(String path, Map<String, String> params, HttpCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(forward(callback));
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + path), params);
    }

    /**
     * Passes msgObj on unchanged. Events other than success and fail, including an error status,
     * are not passed on to the callback.
     */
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
