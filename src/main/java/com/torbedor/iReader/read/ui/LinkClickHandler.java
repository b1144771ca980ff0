/*
 * Sorts a link by its text: http and https addresses go to EntranceRouter.openUrl, and everything
 * else goes to DyncPlugin.openUrl with a Bundle built by bookExtras. buy and openChapterAd end in
 * the same two routes; openChapterAd first pulls the real target out of its own link. The book
 * from setBook and the tail ad id are state that every later call reads, so they affect only calls
 * made after they are set.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;

/**
 * Opens what a link tapped on a page points to. A web address opens in the app's web screen; any
 * other link (the app's own schemes, plugin pages) goes to the plugin router with the book's id,
 * name and, for links on the tail ad page, the ad id. Fee links open the fee screen; chapter ad
 * links open their targets the same way; gift links open the gift page.
 */
public class LinkClickHandler {

    /**
     * Keys of the extras Bundle that bookExtras passes to plugin pages.
     */
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_CHAPTER_INDEX = "chapterIndex";
    public static final String EXTRA_AD_ID = "adId";

    /**
     * Matched as an exact prefix, case included, in openChapterAd.
     */
    private static final String SCHEME_CHAPTER_AD = "iReaderChapAdv://";

    private ReadBook book;
    /**
     * Once set, added to the extras of every plugin link until set again; an empty value adds
     * nothing.
     */
    private String tailAdId;

    public LinkClickHandler() {
    }

    /** The book links are opened for when a call names none. */
    public void setBook(ReadBook book) {
        this.book = book;
    }

    /** The id of the ad on the book's tail page; links opened afterwards carry it. */
    public void setTailAdId(String tailAdId) {
        this.tailAdId = tailAdId;
    }

    /** Opens a link tapped in the book. Returns false when nothing could open it. */
    public boolean handleLink(Activity activity, ReadBook book, String link) {
        if (activity == null || TextUtils.isEmpty(link)) {
            return false;
        }
        if (isWebUrl(link)) {
            EntranceRouter.openUrl(activity, link, false);
            return true;
        }
        // A book passed in the call wins over the one from setBook. With neither, the extras hold
        // only the ad id, if any. The result is whatever the plugin router returns.
        return DyncPlugin.openUrl(activity, link, bookExtras(book != null ? book : this.book));
    }

    /** Opens the fee screen for the book at feeUrl (a web page, or an app link to the book's fee). */
    public void buy(Activity activity, ReadBook book, String feeUrl) {
        if (activity == null || TextUtils.isEmpty(feeUrl)) {
            return;
        }
        // A path starting with "/" is handled like a web address and given to the fee screen; any
        // other link takes the plugin route with the book extras.
        if (isWebUrl(feeUrl) || feeUrl.startsWith("/")) {
            ActivityFee.launch(activity, feeUrl);
        } else {
            DyncPlugin.openUrl(activity, feeUrl, bookExtras(book != null ? book : this.book));
        }
    }

    /**
     * Opens the target of a chapter ad link ("iReaderChapAdv://...": its "url" parameter, else the
     * text after the scheme).
     */
    public void openChapterAd(Activity activity, String link) {
        if (activity == null || TextUtils.isEmpty(link)) {
            return;
        }
        String target = null;
        try {
            target = Uri.parse(link).getQueryParameter("url");
        } catch (UnsupportedOperationException e) {
            // an opaque link has no parameters
        }
        if (TextUtils.isEmpty(target) && link.startsWith(SCHEME_CHAPTER_AD)) {
            target = link.substring(SCHEME_CHAPTER_AD.length());
        }
        if (TextUtils.isEmpty(target)) {
            return;
        }
        if (!isWebUrl(target) && target.contains(".") && !target.contains("://")) {
            target = "http://" + target;
        }
        // Uses the book from setBook, since this method takes none.
        handleLink(activity, book, target);
    }

    /**
     * Opens the gift page (the book store plugin's SendGiftFragment) of a gift link
     * ("iReaderGiftSend://1" or "://2") with the book's id and name and the chapter.
     */
    public void sendGift(Activity activity, String link, int bookId, String bookName, int chapterIndex) {
        if (activity == null || TextUtils.isEmpty(link)) {
            return;
        }
        // These keys differ from the EXTRA_ constants: the book id goes in as a string under "id"
        // and the chapter index under "chapterId".
        Bundle extras = new Bundle();
        extras.putString("id", String.valueOf(bookId));
        extras.putInt("chapterId", chapterIndex);
        extras.putString("name", bookName);
        DyncPlugin.startFragment(activity, DyncPlugin.getPluginPath("pluginwebdiff_bookstore2") + "/SendGiftFragment", extras);
    }

    /**
     * Built fresh for each call, so extras never carry values from an earlier book.
     */
    private Bundle bookExtras(ReadBook book) {
        Bundle extras = new Bundle();
        BookItem item = book == null ? null : book.getBookItem();
        if (item != null) {
            extras.putInt(EXTRA_BOOK_ID, item.mBookID);
            extras.putString(EXTRA_BOOK_NAME, item.mName);
        }
        if (!TextUtils.isEmpty(tailAdId)) {
            extras.putString(EXTRA_AD_ID, tailAdId);
        }
        return extras;
    }

    /**
     * Prefix test only; case matters and nothing else about the address is checked.
     */
    private static boolean isWebUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
