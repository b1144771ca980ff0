/*
 * Each change does a read-modify-write of the stored list. The code reads the comma-joined string,
 * splits it, drops any old flag for this book and user, adds the flag back when on is true, and
 * writes the joined list back.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps, per serialized book, whether the user asked to be told of new chapters, as the server
 * last confirmed it: the "serialNotify" list (SPHelperTemp) of the hash codes of book id + user
 * name of the books with notices on, which the reader reads back.
 */
public final class SerialNotifyHelper {

    private static final String KEY = "serialNotify";

    private SerialNotifyHelper() {
    }

    public static void setUpdateNotify(String bookId, boolean on) {
        // The flag is the decimal form of a 32-bit hash, so it may be negative, and two different
        // book-and-user pairs can map to the same flag.
        String flag = String.valueOf((bookId + Account.getInstance().getUserName()).hashCode());
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(SPHelperTemp.getInstance().getString(KEY, "").split(",")));
        // Splitting an empty stored string yields one empty entry; removing it keeps the joined
        // result from starting with a comma.
        ids.remove("");
        // Removes one occurrence; because the flag is always removed before it is re-added, this
        // method never adds a duplicate.
        ids.remove(flag);
        if (on) {
            ids.add(flag);
        }
        SPHelperTemp.getInstance().setString(KEY, TextUtils.join(",", ids));
    }
}
