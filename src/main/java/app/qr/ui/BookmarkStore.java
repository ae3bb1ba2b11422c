/*
 * Inserts one scan row stamped with the current local time, then enforces each table's row limit
 * differently: history trims its oldest rows after inserting, while bookmarks refuse a new row
 * once full.
 */
package app.qr.ui;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes scans to the history and bookmark tables of HistoryDbHelper. limit is the row limit as
 * AdPreferences stores it, a decimal string.
 */
public final class BookmarkStore {
    /**
     * The fields run from year down to second with zero padding, so waktu texts sort in time order
     * as plain strings.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * With limitEnabled, only the newest limit rows stay: the oldest go.
     */
    public void addHistory(String title, String type, String text, boolean limitEnabled, String limit, SQLiteDatabase db) {
        db.execSQL("INSERT INTO history (title, waktu, result_type, result_text) VALUES (?, ?, ?, ?)",
                new Object[]{title, timeFormat.format(new Date()), type, text});
        if (limitEnabled) {
            // Keeps the limit highest _id values, which are the newest rows because the ids only
            // grow. Example: with limit "2" and ids 1 to 5, rows 1 to 3 are deleted. A limit that
            // is not a decimal number makes parseLong throw after the insert above has already
            // been done.
            db.execSQL("DELETE FROM history WHERE _id NOT IN (SELECT _id FROM history ORDER BY _id DESC LIMIT ?)",
                    new Object[]{Long.parseLong(limit)});
        }
    }

    /**
     * With limitEnabled and limit bookmarks already stored, nothing is stored and false comes back.
     */
    public boolean addBookmark(String title, String type, String text, String note, boolean limitEnabled, String limit, SQLiteDatabase db) {
        // queryNumEntries counts every bookmark row; with limit "10" the eleventh add is refused.
        // parseLong only runs when limitEnabled, since && stops at false.
        if (limitEnabled && DatabaseUtils.queryNumEntries(db, "bookmark") >= Long.parseLong(limit)) {
            return false;
        }
        db.execSQL("INSERT INTO bookmark (title, waktu, result_type, result_text, catatan) VALUES (?, ?, ?, ?, ?)",
                new Object[]{title, timeFormat.format(new Date()), type, text, note});
        return true;
    }
}
