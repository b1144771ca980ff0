package com.torbedor.iReader.Entrance;

import android.app.Activity;

/** Opens the comment list of a book list from its edit screen. */
public final class CommentListEntrance {

    private CommentListEntrance() {
    }

    public static void open(Activity activity, String bookListId, String bookListName, String canAdd) {
        CommentEntrance.startComment(activity, bookListId, bookListName, canAdd);
    }
}
