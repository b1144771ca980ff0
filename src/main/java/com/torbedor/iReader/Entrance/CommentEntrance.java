package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.app.URL;

/** Opens the comments of a book list (the server's page). */
public final class CommentEntrance {

    private CommentEntrance() {
    }

    public static void startComment(Activity activity, String bookListId, String bookListName, String canAdd) {
        EntranceRouter.openUrl(activity, URL.URL_BASE_PHP + "/zybook/booklist/comment?id=" + bookListId + "&canAdd=" + canAdd, false);
    }
}
