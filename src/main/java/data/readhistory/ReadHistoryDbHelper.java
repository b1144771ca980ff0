/*
 * Creates the read-history schema when the database file is first created: one table, plus an
 * AFTER INSERT trigger that keeps at most ReadHistoryDatabase.MAX_RECORDS rows by deleting the
 * oldest. ReadHistoryDatabase.init builds this helper and opens its writable database. All table,
 * column and trigger names come from that class's constants.
 */
package data.readhistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadHistoryDbHelper extends SQLiteOpenHelper {

    public ReadHistoryDbHelper(Context context) {
        super(context, ReadHistoryDatabase.DB_NAME, null, ReadHistoryDatabase.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table and trigger share one transaction. If either statement throws, the exception is
        // swallowed and endTransaction rolls both back, leaving no table.
        db.beginTransaction();
        try {
            // Lookups and replaces go through the UNIQUE _uniqueId column; the AUTOINCREMENT _id
            // is used only by the trigger to count and pick rows. The extTxt columns are neither
            // written by insert nor read by cursorToItem.
            String create = "CREATE TABLE IF NOT EXISTS "
                            + ReadHistoryDatabase.TABLE_NAME + " ( "
                            + ReadHistoryDatabase.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + ReadHistoryDatabase.COLUMN_UNIQUE_ID + " VARCHAR UNIQUE, "
                            + ReadHistoryDatabase.COLUMN_BOOK_ID + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_USER_ID + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_NAME + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_PINYIN + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_PINYIN_ALL + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_PATH + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_AUTHOR + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_TYPE + " INTEGER, "
                            + ReadHistoryDatabase.COLUMN_UPDATE_TIME + " INTEGER, "
                            + ReadHistoryDatabase.COLUMN_EXT_TXT1 + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_EXT_TXT2 + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_EXT_TXT3 + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_EXT_TXT4 + " VARCHAR, "
                            + ReadHistoryDatabase.COLUMN_EXT_TXT5 + " VARCHAR " + ");";
            db.execSQL(create);
            // After every insert, once the count exceeds MAX_RECORDS, deletes every row past the
            // first MAX_RECORDS in updateTime DESC order, which are the oldest. With 20001 rows
            // the subquery becomes LIMIT 20001 OFFSET 20000 and deletes the single oldest row.
            String index = "CREATE TRIGGER "
                           + ReadHistoryDatabase.TRIGGER_NAME + " AFTER INSERT ON "
                           + ReadHistoryDatabase.TABLE_NAME
                           + " BEGIN"
                           + " delete from " + ReadHistoryDatabase.TABLE_NAME
                           + " WHERE ( SELECT COUNT( "
                           + ReadHistoryDatabase.COLUMN_ID
                           + ") FROM "
                           + ReadHistoryDatabase.TABLE_NAME
                           + ") >"
                           + ReadHistoryDatabase.MAX_RECORDS
                           + " AND " + ReadHistoryDatabase.COLUMN_ID + " IN ("
                           + " SELECT " + ReadHistoryDatabase.COLUMN_ID + " FROM "
                           + ReadHistoryDatabase.TABLE_NAME + " ORDER BY "
                           + ReadHistoryDatabase.COLUMN_UPDATE_TIME + " DESC LIMIT "
                           + "(SELECT COUNT( " + ReadHistoryDatabase.COLUMN_ID + " ) FROM " + ReadHistoryDatabase.TABLE_NAME + " ) "
                           + "OFFSET " + ReadHistoryDatabase.MAX_RECORDS
                           + " );" + " END;";
            db.execSQL(index);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With version 1 and an empty body, database files that already exist only get schema changes
     * through code added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
