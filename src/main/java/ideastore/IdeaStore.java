/*
 * Wraps a single SQLite table behind a lazily created singleton. Writes turn a bean into column
 * values with toValues and reads turn rows back with fromCursor, and both must name the same
 * columns as onCreate. Every database method locks the instance, so reads and writes from
 * different threads run one at a time.
 */
package ideastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.util.ArrayList;

/**
 * The device's store of page ideas ({@link PercentIdeaBean}): one row per idea, keyed by its
 * unique value.
 */
public class IdeaStore {

    private static final String DB_NAME = "ideas.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "percent_idea";

    /**
     * Volatile makes the double-checked creation in getInstance publish a fully built store to
     * other threads.
     */
    private static volatile IdeaStore instance;

    private final SQLiteOpenHelper helper;

    private IdeaStore(Context context) {
        // onCreate runs only when the database file does not exist yet. An added column therefore
        // needs a higher DB_VERSION and matching work in onUpgrade, which here does nothing.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                        + "unique_id TEXT PRIMARY KEY, bookid INTEGER, chapterid INTEGER, chaptername TEXT, "
                        + "percent REAL, positions TEXT, positione TEXT, remark TEXT, summary TEXT, "
                        + "notetype INTEGER, style INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static IdeaStore getInstance() {
        if (instance == null) {
            synchronized (IdeaStore.class) {
                if (instance == null) {
                    // Built from the application context, so the singleton holds on to no
                    // activity.
                    instance = new IdeaStore(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    /** Stores a new idea; an idea with the same unique value is replaced. */
    public synchronized void insert(PercentIdeaBean bean) {
        // A bean without a unique value is skipped because unique_id is the table's primary key.
        if (bean == null || bean.unique == null) {
            return;
        }
        // CONFLICT_REPLACE removes the row with the same unique_id and writes the new one, so
        // inserting an existing idea overwrites it.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(bean),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Rewrites the stored row of the idea (remark, type, edit time, ...). */
    public synchronized void updatePercentIdea(PercentIdeaBean bean) {
        if (bean == null || bean.unique == null) {
            return;
        }
        // Matches on unique_id only. When no row has that value, nothing is written and no row is
        // added.
        helper.getWritableDatabase().update(TABLE, toValues(bean), "unique_id = ?", new String[]{bean.unique});
    }

    /** Same as {@link #updatePercentIdea}. */
    public void update(PercentIdeaBean bean) {
        // Not synchronized itself, but it goes straight into the synchronized method.
        updatePercentIdea(bean);
    }

    /** The idea with this unique value, or null. */
    public synchronized PercentIdeaBean query(String unique) {
        if (unique == null) {
            return null;
        }
        Cursor c = helper.getReadableDatabase().query(TABLE, null, "unique_id = ?", new String[]{unique},
                null, null, null);
        try {
            // unique_id is the primary key, so at most one row matches. The finally block closes
            // the cursor even when reading throws.
            return c.moveToFirst() ? fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /** All ideas of the book with this shelf id, oldest first. */
    public synchronized ArrayList<PercentIdeaBean> queryByBook(long bookId) {
        ArrayList<PercentIdeaBean> list = new ArrayList<PercentIdeaBean>();
        // Rows come back sorted by the style column, ascending. An unknown book gives an empty
        // list, never null.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, "bookid = ?",
                new String[]{String.valueOf(bookId)}, null, null, "style ASC");
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void delete(String unique) {
        if (unique != null) {
            helper.getWritableDatabase().delete(TABLE, "unique_id = ?", new String[]{unique});
        }
    }

    /**
     * The column names here, in fromCursor and in onCreate must match. For example, bookId goes
     * into an INTEGER column and is read back with getLong.
     */
    private static ContentValues toValues(PercentIdeaBean bean) {
        ContentValues v = new ContentValues();
        v.put("unique_id", bean.unique);
        v.put("bookid", bean.bookId);
        v.put("chapterid", bean.chapterId);
        v.put("chaptername", bean.chapterName);
        v.put("percent", bean.percent);
        v.put("positions", bean.positionS);
        v.put("positione", bean.positionE);
        v.put("remark", bean.remark);
        v.put("summary", bean.summary);
        v.put("notetype", bean.noteType);
        v.put("style", bean.style);
        return v;
    }

    /**
     * Reads the row the cursor currently points at; the caller positions the cursor and closes it.
     */
    private static PercentIdeaBean fromCursor(Cursor c) {
        PercentIdeaBean bean = new PercentIdeaBean();
        bean.unique = c.getString(c.getColumnIndex("unique_id"));
        bean.bookId = c.getLong(c.getColumnIndex("bookid"));
        bean.chapterId = c.getInt(c.getColumnIndex("chapterid"));
        bean.chapterName = c.getString(c.getColumnIndex("chaptername"));
        bean.percent = c.getFloat(c.getColumnIndex("percent"));
        bean.positionS = c.getString(c.getColumnIndex("positions"));
        bean.positionE = c.getString(c.getColumnIndex("positione"));
        bean.remark = c.getString(c.getColumnIndex("remark"));
        bean.summary = c.getString(c.getColumnIndex("summary"));
        bean.noteType = c.getInt(c.getColumnIndex("notetype"));
        bean.style = c.getLong(c.getColumnIndex("style"));
        return bean;
    }
}
