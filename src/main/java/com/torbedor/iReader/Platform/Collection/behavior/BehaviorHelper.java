/*
 * Turns book and reader actions into click or exposure events. Each helper fills a parameter map,
 * leaving out null or empty values through put, and hands it to BEvent or BehaviorLogger. Reader
 * actions share readerClick, which fixes the page type to "reading", puts the action in the
 * resource type and its variant in the resource id.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.Map;
import java.util.HashMap;

/**
 * Behaviour events about books.
 */
public final class BehaviorHelper {

    private BehaviorHelper() {
    }

    /** Records a click on a book: resource type "book", its id and its name. */
    public static void reportBookClick(String bookName, Object bookId) {
        // The id is turned into text, so 1024 becomes "1024"; a null id stays null, and
        // BehaviorLogger leaves it out, as it does the empty block and page fields.
        BehaviorLogger.logClick("book", bookId == null ? null : String.valueOf(bookId), bookName, null, null, null);
    }

    /** A click on the reader's listen (TTS) button; {@code landscape}: the screen was turned. */
    public static void onTtsClick(String bookName, String bookId, boolean landscape) {
        readerClick("tts", landscape ? "landscape" : "portrait", bookName, bookId);
    }

    /** A click on auto page turning; {@code privileged}: the reader's privilege is on. */
    public static void onAutoScrollClick(String bookName, String bookId, boolean privileged) {
        readerClick("auto_scroll", privileged ? "vip" : "free", bookName, bookId);
    }

    /** A click on the scroll page mode; {@code privileged}: the reader's privilege is on, {@code selected}: the mode was on. */
    public static void onScrollModeClick(String bookName, String bookId, boolean privileged, boolean selected) {
        // The id joins privilege and state: privileged with the mode off gives "vip_off".
        readerClick("scroll_mode", (privileged ? "vip" : "free") + (selected ? "_on" : "_off"), bookName, bookId);
    }

    /** A turn of the reader's screen; {@code privileged}: the reader's privilege is on. */
    public static void reportScreenRotate(String bookName, String bookId, boolean privileged) {
        readerClick("screen_rotate", privileged ? "vip" : "free", bookName, bookId);
    }

    /** A share of the book from the reader. */
    public static void shareEvent(String bookName, String bookId) {
        // The book id doubles as the resource id here.
        readerClick("share", bookId, bookName, bookId);
    }

    /** A view of the reading page of book {@code bookId}. */
    public static void pageView(String bookId) {
        Map<String, String> params = new HashMap<>();
        params.put("page_type", "reading");
        // Stored directly rather than through put, so a null or empty book id is still kept under
        // "page_key".
        params.put("page_key", bookId);
        BEvent.showEvent(params, true, null);
    }

    /** A click on resource {@code resId} ({@code resName}) in block {@code blockType} ({@code blockName}) of a page. */
    public static void onButtonClick(String pageType, String pageName, String pageKey, String resId, String resName,
                                     String blockType, String blockName, Object extra) {
        // Passes every argument unchanged to reportEvent.
        reportEvent(pageType, pageName, pageKey, resId, resName, blockType, blockName, extra);
    }

    /** A click event with all its fields; empty ones are left out. */
    public static void reportEvent(String pageType, String pageName, String pageKey, String resId, String resName,
                                   String blockType, String blockName, Object extra) {
        Map<String, String> params = new HashMap<>();
        put(params, "page_type", pageType);
        put(params, "page_name", pageName);
        put(params, "page_key", pageKey);
        put(params, "cli_res_id", resId);
        put(params, "cli_res_name", resName);
        put(params, "block_type", blockType);
        put(params, "block_name", blockName);
        // The extra object goes to clickEvent, which does not store it.
        BEvent.clickEvent(params, true, extra);
    }

    private static void readerClick(String resType, String resId, String bookName, String bookId) {
        Map<String, String> params = new HashMap<>();
        params.put("page_type", "reading");
        put(params, "page_name", bookName);
        put(params, "page_key", bookId);
        put(params, "cli_res_type", resType);
        put(params, "cli_res_id", resId);
        BEvent.clickEvent(params, true, null);
    }

    /**
     * Skips null and empty values, so absent fields are missing from the event rather than stored
     * empty.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }
}
