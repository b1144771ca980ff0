/*
 * Holds one reading-history record whose identity is the pair userId and bookId. fromBookItem
 * snapshots an open book for the current account with the current time, and fillPinyin fills in
 * search keys from the name. getUniqueId builds the key ReadHistoryDatabase stores in its unique
 * column.
 */
package model.readhistory;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.read.Book.BookItem;

public class ReadHistoryItem {

	public String userId;
	public String bookId;
	public String name;
	public String pinyin;
	public String pinyinAll;
	public String path;
	public String author;
	public int type;
	public long updateTime;
	/**
	 * UI selection flag only; never written to or read from the database.
	 */
	public boolean selected;

	public ReadHistoryItem() {

	}

	private ReadHistoryItem(BookItem bookItem) {
		userId = Account.getInstance().getUserName();
		bookId = String.valueOf(bookItem.mBookID);
		name = bookItem.mName;
		pinyin = bookItem.getPinYin();
		pinyinAll = bookItem.getPinYinALL();
		path = bookItem.mFile;
		author = bookItem.mAuthor;
		type = bookItem.mResourceType;
		updateTime = System.currentTimeMillis();
	}

	public void fillPinyin() {
		// Needs a name; existing pinyin values are kept and only empty ones are computed.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		if (TextUtils.isEmpty(pinyin)) {
			pinyin = core.getPinYinStr(name);
		}
		if (TextUtils.isEmpty(pinyinAll)) {
			pinyinAll = SearchLocalBookUtil.getPinYin(name);
		}
	}

	public boolean isSpecialType() {
		return type == 26
				|| type == 27;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal items hash alike and a Set keeps one entry
		// per user and book.
		return (userId == null ? 0 : userId.hashCode()) * 31
				+ (bookId == null ? 0 : bookId.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReadHistoryItem) {
			ReadHistoryItem item = (ReadHistoryItem) o;
			return TextUtils.equals(item.userId, userId)
					&& TextUtils.equals(item.bookId, bookId);
		} else {
			return false;
		}
	}

	public String getUniqueId() {
		// User u1 and book 42 give "u1_42"; a null field appears as the text null.
		return userId + "_" + bookId;
	}

	public static ReadHistoryItem fromBookItem(BookItem bookItem) {
		return new ReadHistoryItem(bookItem);
	}

	public static ReadHistoryItem createDefault() {
		// Placeholder whose userId and bookId stay null, so ReadHistoryDatabase.insert refuses it.
		ReadHistoryItem item = new ReadHistoryItem();
		item.name = "bookName";
		item.updateTime = System.currentTimeMillis();
		return item;
	}
}
