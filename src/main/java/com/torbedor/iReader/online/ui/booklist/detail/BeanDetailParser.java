/*
 * Turns the JSON of a book-list answer into beans. parseBean reads the header object into a
 * BeanDetail, and parseBooks reads a book array into BeanDetailBook rows; parseReplenishBooks
 * reuses it for the books others added. Every field goes through org.json's opt getters, so a
 * missing or mistyped key gives a default instead of an exception.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the book-list answers (keys as in BookListDetailFragment.BookListKeys and BookKeys). */
public final class BeanDetailParser {

    private BeanDetailParser() {
    }

    /** The header of a list's detail: its fields, owner and counts; the books are read apart. */
    public static BeanDetail parseBean(JSONObject body) {
        if (body == null) {
            return null;
        }
        // A missing key gives an empty string or zero, so a partial answer still yields a
        // BeanDetail; only a null body returns null.
        BeanDetail detail = new BeanDetail();
        detail.mBeanUpdate.mId = body.optString("id");
        detail.mBeanUpdate.mName = body.optString("name");
        detail.mBeanUpdate.mDescription = body.optString("description");
        detail.mBeanUpdate.mCanAdd = body.optString("can_add");
        detail.mBeanUpdate.mIsPublic = body.optString("is_public");
        detail.mBeanUpdate.mTotalBookCount = body.optInt("total");
        detail.mStatus = body.optString("status");
        detail.mType = body.optInt("type");
        detail.mUserName = body.optString("user_name");
        detail.mUserNick = body.optString("user_nick");
        detail.mUserLevel = body.optInt("user_level");
        detail.mTag = body.optString("tags");
        detail.mAvatarUrl = body.optString("avatar");
        detail.mCommentNum = body.optInt("comment_num");
        detail.mFavNum = body.optInt("fav_num");
        detail.mLikeNum = body.optInt("like");
        detail.mFavAble = body.optString("favorite_able");
        detail.mLikeAble = body.optString("likable");
        detail.mCreateTime = body.optLong("create_time");
        return detail;
    }

    /** The books of a list: {id, name, author, cover, description}. */
    public static ArrayList<AbsBeanDetail> parseBooks(JSONArray books) {
        ArrayList<AbsBeanDetail> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array gives an empty list and never
        // null.
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject json = books.optJSONObject(i);
            // Entries that are not objects, such as a bare string or number, are skipped. The
            // result can therefore be shorter than books.length().
            if (json == null) {
                continue;
            }
            BeanDetailBook book = new BeanDetailBook();
            book.mBookId = json.optString("id");
            book.mBookName = json.optString("name");
            book.mAuthor = json.optString("author");
            book.mBookCoverUrl = json.optString("cover");
            book.mBookIntruduce = json.optString("description");
            list.add(book);
        }
        return list;
    }

    /** The books others added to the list; the same fields as {@link #parseBooks}. */
    public static ArrayList<AbsBeanDetail> parseReplenishBooks(JSONArray books) {
        return parseBooks(books);
    }
}
