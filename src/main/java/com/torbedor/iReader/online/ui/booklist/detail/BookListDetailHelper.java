/*
 * Static helpers shared by the book-list screens. They build the JSON share description, route to
 * a book's online detail page, throttle repeated taps through Util.inQuickClick with two
 * thresholds, and format a list's timestamp as a date. Nothing is stored here; tap throttling
 * rests on whatever state Util keeps.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for book lists and the books in them: the share description of a list and opening a
 * book's detail page.
 */
public final class BookListDetailHelper {

    private BookListDetailHelper() {
    }

    /**
     * The share description of a page: {"title", "content", "url", "imageUrl"}, as read by
     * Share.shareWeb. Null values are left out.
     */
    public static JSONObject buildShareJson(String title, String content, String url, String imageUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("content", content);
            json.put("url", url);
            json.put("imageUrl", imageUrl);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which are not used here
        }
        return json;
    }

    /** Opens the detail page of the book {@code bookId} from the current screen. */
    public static void openBookDetail(String bookId) {
        // Uses whichever activity APP reports as current, so it must run while a screen is in
        // front. The id is appended to the detail URL before URL.appendURLParam is applied.
        EntranceRouter.openUrl(APP.getCurrActivity(),
                URL.appendURLParam(URL.URL_BOOK_ONLINE_DETAIL + bookId), false);
    }

    /** True if the previous tap on a book-list screen was less than 500 ms ago (see Util.inQuickClick). */
    public static boolean isFastClick() {
        return com.torbedor.iReader.tools.Util.inQuickClick();
    }

    /** True if the previous tap was less than 800 ms ago: the edit screen's saves and switches. */
    public static boolean isQuickClick() {
        return com.torbedor.iReader.tools.Util.inQuickClick(800);
    }

    /** A list's time (epoch seconds as text) as "yyyy-MM-dd"; the text itself when it is no number. */
    public static String formatTime(String seconds) {
        try {
            // Seconds are multiplied by 1000 because Date takes milliseconds; for example "86400"
            // becomes 86,400,000 ms, one day past the epoch. A null argument throws
            // NullPointerException, which is a RuntimeException, so null comes back as null.
            return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(new java.util.Date(Long.parseLong(seconds.trim()) * 1000));
        } catch (RuntimeException e) {
            return seconds;
        }
    }
}
