/*
 * Drives the History and Bookmark screens end to end with Robolectric. Rows come from direct
 * inserts in the encoded form and from ResultScan activities that save scans or bookmarks. The
 * lists are then read back through their row views, and long-press menus and confirm dialogs are
 * clicked. The tests check numbering, order, titles, notes, the intents that open a row, sharing,
 * deletion and clearing. Each test seeds its own rows, because the list contents depend on the
 * order of inserts and scans.
 */
package studio.telvotor.qrdanbarcodescanner

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.qr.ui.HistoryDbHelper
import app.qr.ui.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import studio.telvotor.qrdanbarcodescanner.ResultScanTest.Companion.historyTitles
import studio.telvotor.qrdanbarcodescanner.ResultScanTest.Companion.rowViews
import studio.telvotor.qrdanbarcodescanner.ResultScanTest.Companion.scanIntent

/** History and Bookmark opened from MainActivity, over rows that the app itself saved. */
@RunWith(RobolectricTestRunner::class)
class HistoryBookmarkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Marker placed before the Base64 text in rows written the way older data was stored; it is
     * used only as b64's prefix.
     */
    private val encoded = "_encodeX2|_"

    private fun b64(text: String) = encoded + Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    /** An older row, stored in the encoded form, then two scans saved by ResultScan. */
    private fun scanSome() {
        // Inserted before any scan, this row is the oldest and is numbered 1. The title and text
        // are both stored encoded, and use closes the helper afterwards.
        HistoryDbHelper(app, "qrc", 3).use { it.openDatabase().execSQL(
            "INSERT INTO history (title, waktu, result_type, result_text) VALUES (?, '2026-01-01 10:00:00', 'QR_CODE', ?)",
            arrayOf(b64("Old network"), b64("WIFI:S:old;T:WPA;P:pw;;"))) }
        // Each ResultScan setup saves one history row, so after these two the table holds three
        // rows; the second records CODE_39 as its type.
        Robolectric.buildActivity(ResultScan::class.java, scanIntent("https://example.org")).setup()
        Robolectric.buildActivity(ResultScan::class.java, scanIntent("tel:0812", "CODE_39")).setup()
    }

    private fun open(entry: String): AppCompatActivity = Launch.open(entry)

    /**
     * Renders each row as "number | title | type", and adds " | note" only when the row has a
     * visible note view. For example, a bookmark with a note reads "3 | plain words | QR_CODE |
     * note: ask later".
     */
    private fun rows(activity: Activity) = rowViews(activity).map { row ->
        listOf(ViewIds.tv_nomor, ViewIds.tv_title, ViewIds.tv_type).joinToString(" | ") { row.findViewById<TextView>(it).text } +
            (row.findViewById<TextView?>(ViewIds.tv_catatan)?.takeIf { it.visibility == View.VISIBLE }?.let { " | " + it.text } ?: "")
    }

    /**
     * The long click opens an item menu, and the item whose label equals option is clicked. A
     * label that is not present gives index -1.
     */
    private fun longPress(activity: Activity, position: Int, option: String) {
        rowViews(activity)[position].performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(menu).clickOnItem(shadowOf(menu).items.map { it.toString() }.indexOf(option))
    }

    /**
     * Idling the main looper lets work posted by the button handler run, so the list and title are
     * updated before the next assertion.
     */
    private fun confirm(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The share goes out as a chooser, so the text is read from the send intent wrapped in
     * EXTRA_INTENT. Reading it also removes that started intent from the queue.
     */
    private fun sharedText(activity: Activity) =
        shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun historyListsScansNewestFirstAndOpensOne() {
        scanSome()
        val history = open("History")
        assertEquals("History (3)", history.supportActionBar!!.title)
        // Newest first, numbered downward: the CODE_39 scan is 3, and its tel: text is shown as
        // the bare number. The inserted row is shown decoded.
        assertEquals(listOf("3 | 0812 | CODE_39", "2 | https://example.org | QR_CODE", "1 | Old network | QR_CODE"), rows(history))
        val times = rowViews(history).map { it.findViewById<TextView>(ViewIds.tv_tanggal).text.toString() }
        // Rows saved by a scan carry the current time, while the inserted row keeps the time it
        // was stored with.
        assertTrue(times[0], times[0].matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertEquals("2026-01-01 10:00:00", times[2])
        assertEquals(listOf(R.drawable.ic_phone_black_24dp, R.drawable.ic_public_black_24dp, R.drawable.ic_wifi_black_24dp),
            rowViews(history).map { shadowOf(it.findViewById<ImageView>(ViewIds.iv_icon).drawable).createdFromResId })
        rowViews(history)[2].performClick()
        val intent = shadowOf(history).nextStartedActivity
        assertEquals(ResultScan::class.java.name, intent.component!!.className)
        // Opening the oldest row passes the decoded text on, with history flag "1", bookmark flag
        // "0" and an empty note.
        assertEquals("WIFI:S:old;T:WPA;P:pw;;", intent.getStringExtra("textresult"))
        assertEquals(listOf("1", "0", ""), listOf("history", "bookmark", "catatan").map { intent.getStringExtra(it) })
        val result = Robolectric.buildActivity(ResultScan::class.java, intent).setup().get()
        assertEquals(listOf("Connect to old"), rowViews(result).map { it.findViewById<TextView>(ViewIds.tv_label).text.toString() })
        // Reopening a saved row in history mode does not save it again, so the count stays 3.
        assertEquals(3, historyTitles("history").size)
    }

    @Test
    fun historyRowsShareBookmarkAndDelete() {
        scanSome()
        val history = open("History")
        longPress(history, 1, "Share")
        assertEquals("https://example.org", sharedText(history))

        longPress(history, 2, "Bookmark")
        val dialog = ShadowDialog.getLatestDialog()
        // The note dialog shows the row's decoded title. Saving it adds one bookmark, which the
        // Bookmark screen counts as 1.
        assertEquals("Old network", dialog.findViewById<TextView>(ViewIds.tv_content_ctt).text.toString())
        dialog.findViewById<EditText>(ViewIds.etcatatan_ctt).setText("it's the old one")
        dialog.findViewById<Button>(ViewIds.dialogGo_ctt).performClick()
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        assertEquals("Bookmarks (1)", open("Bookmark").let { rows(it); it.supportActionBar!!.title })

        longPress(history, 1, "Delete")
        // The neutral button backs out of the delete and leaves all three rows. The positive
        // button then removes the row at position 1.
        confirm(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(3, rowViews(history).size)
        longPress(history, 1, "Delete")
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals("History (2)", history.supportActionBar!!.title)
        // The remaining rows are renumbered from the count down. The stored titles show the
        // inserted row still encoded and the scanned one in plain text.
        assertEquals(listOf("2 | 0812 | CODE_39", "1 | Old network | QR_CODE"), rows(history))
        assertEquals(listOf(b64("Old network"), "0812"), historyTitles("history"))
        rowViews(history)[1].performClick()
        // After the delete, position 1 is the old inserted row, and it still opens with its
        // decoded text.
        assertEquals("WIFI:S:old;T:WPA;P:pw;;", shadowOf(history).nextStartedActivity.getStringExtra("textresult"))
    }

    @Test
    fun clearingHistoryAsksFirstAndAnEmptyHistorySaysSo() {
        scanSome()
        val history = open("History")
        shadowOf(history).clickMenuItem(R.id.clear_history)
        // The neutral answer keeps every row. Only the positive answer empties the list, and a
        // third request on an empty list shows a toast in place of a dialog.
        confirm(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(3, rowViews(history).size)
        shadowOf(history).clickMenuItem(R.id.clear_history)
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals("History (0)", history.supportActionBar!!.title)
        assertEquals(0, rowViews(history).size)
        shadowOf(history).clickMenuItem(R.id.clear_history)
        assertEquals("No history", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyKeepsOnlyTheNewestRowsUpToTheLimitWhenLimitingIsOn() {
        val prefs = app.getSharedPreferences("Sesi", Context.MODE_PRIVATE)
        // The limit is stored as a string. With bollimit never set, the test expects trimming to
        // apply, so only the two newest of three scans remain.
        prefs.edit().putString("limit", "2").commit()
        for (text in listOf("one", "two", "three")) Robolectric.buildActivity(ResultScan::class.java, scanIntent(text)).setup()
        assertEquals(listOf("two", "three"), historyTitles("history"))
        // Turning bollimit off stops the trimming, so a fourth scan is kept alongside the earlier
        // two.
        prefs.edit().putBoolean("bollimit", false).commit()
        Robolectric.buildActivity(ResultScan::class.java, scanIntent("four")).setup()
        assertEquals(listOf("two", "three", "four"), historyTitles("history"))
    }

    /** Two bookmarks through ResultScan's note dialog, one older in the encoded form. */
    private fun bookmarkSome() {
        // The inserted bookmark is oldest and numbered 1. It has an empty note, as the first
        // scanned bookmark does.
        HistoryDbHelper(app, "qrc", 3).use { it.openDatabase().execSQL(
            "INSERT INTO bookmark (title, waktu, result_type, result_text, catatan) VALUES (?, '2026-01-01 10:00:00', 'QR_CODE', ?, '')",
            arrayOf(b64("Old mail"), b64("MATMSG:TO:old@example.org;SUB:;BODY:;;"))) }
        // Each scan is bookmarked through its own note dialog. The empty note for the SMS text
        // should leave its row without a visible note line.
        for ((text, note) in listOf("smsto:0812:hi" to "", "plain words" to "ask later")) {
            val scan = Robolectric.buildActivity(ResultScan::class.java, scanIntent(text)).setup().get()
            scan.findViewById<View>(R.id.iv_bookmark).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(ViewIds.etcatatan_ctt).setText(note)
            dialog.findViewById<Button>(ViewIds.dialogGo_ctt).performClick()
        }
    }

    @Test
    fun bookmarksListWithNotesAndOpenInBookmarkMode() {
        bookmarkSome()
        val bookmark = open("Bookmark")
        assertEquals("Bookmarks (3)", bookmark.supportActionBar!!.title)
        // Only the bookmark with a non-empty note shows a note line, and the smsto text is titled
        // as an SMS to the number.
        assertEquals(listOf("3 | plain words | QR_CODE | note: ask later", "2 | SMS 0812 | QR_CODE", "1 | Old mail | QR_CODE"), rows(bookmark))
        rowViews(bookmark)[0].performClick()
        val intent = shadowOf(bookmark).nextStartedActivity
        assertEquals("plain words", intent.getStringExtra("textresult"))
        // A bookmark row opens in bookmark mode: both flags are "1" and the note is passed along.
        assertEquals(listOf("1", "1", "ask later"), listOf("history", "bookmark", "catatan").map { intent.getStringExtra(it) })
        rowViews(bookmark)[2].performClick()
        assertEquals("MATMSG:TO:old@example.org;SUB:;BODY:;;", shadowOf(bookmark).nextStartedActivity.getStringExtra("textresult"))
    }

    @Test
    fun bookmarkRowsShareAndDeleteAndClearAll() {
        bookmarkSome()
        val bookmark = open("Bookmark")
        longPress(bookmark, 0, "Share")
        // Sharing a bookmark with a note appends a blank line and "note: " plus the note. Without
        // a note, only the stored text is shared.
        assertEquals("plain words\n\nnote: ask later", sharedText(bookmark))
        longPress(bookmark, 1, "Share")
        assertEquals("smsto:0812:hi", sharedText(bookmark))

        longPress(bookmark, 1, "Delete")
        confirm(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(3, rowViews(bookmark).size)
        longPress(bookmark, 1, "Delete")
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Bookmarks (2)", bookmark.supportActionBar!!.title)
        assertEquals(listOf("2 | plain words | QR_CODE | note: ask later", "1 | Old mail | QR_CODE"), rows(bookmark))
        assertEquals(2, historyTitles("bookmark").size)

        // The bookmark screen reuses the clear_history menu item. Clearing empties the adapter,
        // and clearing again while empty only shows a toast.
        shadowOf(bookmark).clickMenuItem(R.id.clear_history)
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Bookmarks (0)", bookmark.supportActionBar!!.title)
        assertEquals(0, (bookmark.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount))
        shadowOf(bookmark).clickMenuItem(R.id.clear_history)
        assertEquals("No Bookmark", ShadowToast.getTextOfLatestToast())
    }
}
