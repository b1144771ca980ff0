package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

/** Opens the book-list screens. */
public final class BookListEntrance {

    /** Request code of the edit screen; its result reaches BookListDetailFragment.onActivityResult. */
    public static final int REQUEST_EDIT = 4356;

    private BookListEntrance() {
    }

    /** Opens the owner's edit screen of list {@code bookListId}. */
    public static void startEdit(Activity activity, String bookListId, String bookListName) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityDetailEdit.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        activity.startActivityForResult(intent, REQUEST_EDIT);
    }

    /** Opens the page of the {@code total} books others added to the list (the server's page). */
    public static void startReplenishList(Activity activity, int total, String bookListId, String bookListName, String canAdd) {
        EntranceRouter.openUrl(activity, URL.URL_BASE_PHP + "/zybook/booklist/addition?id=" + bookListId + "&total=" + total
                + "&canAdd=" + canAdd, false);
    }

    /** Opens the detail of list {@code bookListId} over the current screen. */
    public static void startDetail(com.torbedor.iReader.app.ui.ActivityBase activity, String bookListId) {
        activity.getCoverFragmentManager().startFragment(BookListDetailFragment.newInstance(bookListId));
    }

    /**
     * Opens the detail of the list a store link names (the list's page, URL_BOOKLIST_SHARE with
     * its "bid"); false for any other link.
     */
    public static boolean openFromUrl(com.torbedor.iReader.app.ui.ActivityBase activity, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String id = uri.isHierarchical() ? uri.getQueryParameter("bid") : null;
        if (!android.text.TextUtils.isEmpty(id) && url.startsWith(URL.toConversion(URL.URL_BOOKLIST_SHARE).split("\\?")[0])) {
            startDetail(activity, id);
            return true;
        }
        return false;
    }
}
