package com.torbedor.iReader.Entrance;

import android.app.Activity;

/** Opens the books others added to a book list, from its edit screen. */
public final class ReplenishListEntrance {

    private ReplenishListEntrance() {
    }

    public static void open(Activity activity, int total, String bookListId, String bookListName, String canAdd) {
        BookListEntrance.startReplenishList(activity, total, bookListId, bookListName, canAdd);
    }
}
