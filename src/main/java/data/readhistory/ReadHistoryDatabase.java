/*
 * Stores each user's reading history in a local SQLite table and serves it back through keyword
 * search. One shared instance opens the database through ReadHistoryDbHelper, which also installs
 * the row cap. insert, deleteByUniqueId and searchHistory each wrap their statement in an
 * AbsDBAdapter transaction. Rows are keyed by the item's userId_bookId string, so each user keeps
 * one row per book. close drops the shared instance, and the next getInstance call opens the
 * database again.
 */
package data.readhistory;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import model.readhistory.ReadHistoryItem;

public class ReadHistoryDatabase extends AbsDBAdapter {

	/**
	 * Row cap read by the trigger that ReadHistoryDbHelper.onCreate builds, so a new value only
	 * takes effect in database files created afterwards.
	 */
	public static final int MAX_RECORDS = 20000;

	public static final String DB_NAME = "read_history.db";
	public static final int DB_VERSION = 1;
	public static final String TABLE_NAME = "read_history";
	public static final String TRIGGER_NAME = "trigger_delete_top";

	public static final String COLUMN_ID = "_id";
	/**
	 * Holds ReadHistoryItem.getUniqueId() and is declared UNIQUE, so insert or replace overwrites
	 * the earlier row for the same user and book.
	 */
	public static final String COLUMN_UNIQUE_ID = "_uniqueId";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_BOOK_ID = "bookId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PINYIN = "pinyin";
	public static final String COLUMN_PINYIN_ALL = "pinyinAll";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_AUTHOR = "author";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_UPDATE_TIME = "updateTime";
	public static final String COLUMN_EXT_TXT1 = "extTxt1";
	public static final String COLUMN_EXT_TXT2 = "extTxt2";
	public static final String COLUMN_EXT_TXT3 = "extTxt3";
	public static final String COLUMN_EXT_TXT4 = "extTxt4";
	public static final String COLUMN_EXT_TXT5 = "extTxt5";

	/**
	 * Cleared by close, so a later getInstance builds a fresh adapter and calls init again.
	 */
	private static ReadHistoryDatabase instance;

	private ReadHistoryDatabase() {
		init();
	}

	public static ReadHistoryDatabase getInstance() {
		if (instance == null) {
			synchronized (ReadHistoryDatabase.class) {
				if (instance == null) {
					instance = new ReadHistoryDatabase();
				}
			}
		}
		return instance;
	}

	@Override
	public void init() {
		// Opening errors are swallowed, and this call then leaves mDB unassigned.
		SQLiteOpenHelper openHelper = new ReadHistoryDbHelper(IreaderApplication.getInstance());
		try {
			mDB = openHelper.getWritableDatabase();
		} catch (Throwable e) {
		}
	}

	@Override
	public synchronized void open() {
		super.open();
	}

	@Override
	public synchronized void close() {
		super.close();
		instance = null;
		mDB = null;
	}

	public List<ReadHistoryItem> searchHistory(String userId, String keyWord) {
		List<ReadHistoryItem> result = null;
		Cursor cs = null;
		try {
			beginTransaction();
			StringBuilder pinyinWhere = new StringBuilder();
			// Wraps keyWord for LIKE, so "ab" becomes "%%ab%%", a substring match; a null keyWord
			// becomes the text null through string concatenation.
			String key = "%%" + keyWord + "%%";
			String param = "";
			// key always has at least four characters and starts with '%', so param is always the
			// single character "%".
			if (key.length() != 0) {
				param = param + key.charAt(0);
			}
			pinyinWhere.append("(" + COLUMN_PINYIN_ALL + " like ?").append(" and " + COLUMN_PINYIN + " like ?").append(")");
			// Parameters bind in order: userId, then key against author, name and pinyin, then key
			// against pinyinAll and param against pinyin inside the bracketed pair; the newest
			// updateTime comes first.
			String sql = "select * from " + TABLE_NAME + " where " + COLUMN_USER_ID + "=? and (" + COLUMN_AUTHOR + " like ? or " + COLUMN_NAME + " like ? or " + COLUMN_PINYIN + " like ? or " + pinyinWhere.toString() + ")" + " order by " + COLUMN_UPDATE_TIME + " DESC";
			String[] bd = new String[] { userId, key, key, key, key, param };
			cs = rawQuery(sql, bd);
			// Returns null when rawQuery gives no cursor, otherwise a list that may be empty.
			if (cs != null) {
				result = new ArrayList<ReadHistoryItem>();
				while (cs.moveToNext()) {
					result.add(cursorToItem(cs));
				}
			}
		} finally {
			// The cursor is closed before the transaction is marked successful and ended.
			Util.close(cs);
			setTransactionSuccessful();
			endTransaction();
		}
		return result;
	}

	public boolean insert(ReadHistoryItem item) {
		// Rejects a null item and any bookId that is empty or "0", returning false without
		// touching the database.
		if (item == null || TextUtils.isEmpty(item.bookId) || "0".equals(item.bookId)) {
			return false;
		}
		// Strings go in as escaped quoted literals, while type and updateTime go in as bare
		// numbers, and the extTxt columns stay unset. Saving user u1 and book 42 again replaces
		// row "u1_42", and the insert trigger then trims the table to MAX_RECORDS.
		String sql = "insert or replace into " + TABLE_NAME + " (" + COLUMN_UNIQUE_ID + " ," + COLUMN_USER_ID + " ," + COLUMN_BOOK_ID + " ," + COLUMN_NAME + " ," + COLUMN_PINYIN + " ," + COLUMN_PINYIN_ALL + " ," + COLUMN_PATH + " ," + COLUMN_AUTHOR + " ," + COLUMN_TYPE + " ," + COLUMN_UPDATE_TIME + ") " + "VALUES (" + "'" + escape(item.getUniqueId()) + "'," + "'" + escape(item.userId) + "'," + "'" + escape(item.bookId) + "'," + "'" + escape(item.name) + "'," + "'" + escape(item.pinyin) + "'," + "'" + escape(item.pinyinAll) + "'," + "'" + escape(item.path) + "'," + "'" + escape(item.author) + "'," + item.type + "," + item.updateTime + ")";
		beginTransaction();
		boolean ret = execSQL(sql);
		setTransactionSuccessful();
		endTransaction();
		return ret;
	}

	public boolean deleteByUniqueId(String uniqueId) {
		// Matches the exact userId_bookId key; ReadHistoryFetcher takes the execSQL result as
		// whether the item was removed.
		String sql = "delete from  " + TABLE_NAME + " where " + COLUMN_UNIQUE_ID + "=" + "'" + escape(uniqueId) + "'";
		beginTransaction();
		boolean ret = execSQL(sql);
		setTransactionSuccessful();
		endTransaction();
		return ret;
	}

	// Doubles single quotes so the value is safe inside an SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null field into the text null, so a null author is stored as
		// 'null' and not SQL NULL; it's becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}

	private ReadHistoryItem cursorToItem(Cursor cursor) {
		// Rebuilds an item from the current row. _id and _uniqueId are not read, since getUniqueId
		// recomputes the key, and selected stays false.
		ReadHistoryItem item = new ReadHistoryItem();
		item.userId = cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID));
		item.bookId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
		item.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		item.pinyin = cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN));
		item.pinyinAll = cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN_ALL));
		item.path = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
		item.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
		item.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
		item.updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
		return item;
	}
}
