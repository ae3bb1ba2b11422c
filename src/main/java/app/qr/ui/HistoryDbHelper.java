/*
 * Opens the SQLite database named by the caller, creates the history and bookmark tables on first
 * use, and hands BookmarkStore its writable connection.
 */
package app.qr.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The "qrc" database: scans in history, and bookmarked scans with their note (catatan) in
 * bookmark. waktu is the scan time as text.
 */
public final class HistoryDbHelper extends SQLiteOpenHelper {

    public HistoryDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, which BookmarkStore's history trim
        // relies on to find the newest rows.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, waktu TEXT, result_type TEXT, result_text TEXT)");
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, waktu TEXT, result_type TEXT, result_text TEXT, catatan TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The first call creates the file and runs onCreate; it throws SQLiteException if the database
     * cannot be opened for writing.
     */
    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }
}
