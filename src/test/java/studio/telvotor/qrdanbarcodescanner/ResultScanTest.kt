/*
 * Runs ResultScan under Robolectric from the extras scanIntent builds; some tests override
 * history, bookmark, catatan or imgstr to imitate an entry reopened from History or Bookmark. Rows
 * of the result list are read or clicked through rowViews. Outcomes come from Robolectric's
 * shadows (started intents, the last permission request, the latest toast and dialog, the
 * clipboard) and from the history and bookmark tables, read through historyTitles. Each click's
 * intent is read before the next click, and preferences and permissions are set on the application
 * before the launch they should affect.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Selection
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.qr.ui.HistoryDbHelper
import app.qr.ui.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/** ResultScan started with the extras the scanner, History and Bookmark send. */
@RunWith(RobolectricTestRunner::class)
class ResultScanTest {
    /**
     * The test's application, used to grant permissions, reach system services and open
     * preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    companion object {
        // Rows expected for this vCard: organisation search, contact, the three phones in written
        // order, address, email, website, name search; the name appears as "Budi santoso", only
        // its first letter raised.
        const val VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:budi santoso\nORG:Acme\nTEL;TYPE=CELL:0811\nTEL;TYPE=HOME:0822\n" +
            "TEL;TYPE=WORK:0833\nADR;TYPE=HOME:Jalan 1\nEMAIL:budi@example.org\nURL:http://budi.example.org\nEND:VCARD"

        /** The extras ScannerActivity sends for a fresh scan, with the PNG of a frame. */
        fun scanIntent(text: String, format: String = "QR_CODE"): Intent {
            // A real 40 by 30 PNG, so imgstr decodes as an image; PNG ignores the quality
            // argument.
            val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            val png = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            // The flags are the strings "0" or "1"; both "0" with an empty catatan is a fresh
            // scan, the kind that is saved to history.
            return Intent(RuntimeEnvironment.getApplication(), ResultScan::class.java).putExtra("textresult", text)
                .putExtra("fromat", format).putExtra("history", "0").putExtra("bookmark", "0").putExtra("catatan", "")
                .putExtra("imgstr", png)
        }

        /** Each row of the list as its adapter binds it, whether or not it fits on the screen. */
        fun rowViews(activity: Activity): List<View> {
            val list = activity.findViewById<RecyclerView>(R.id.list)
            // The adapter's type argument is unknown here, so it is cast before bindViewHolder can
            // take the holders it creates.
            @Suppress("UNCHECKED_CAST")
            val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each holder is created for its row's view type and bound at its position, as the
            // list would do, but it is never attached to the list.
            return (0 until adapter.itemCount).map { position ->
                adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
            }
        }

        // Icons are compared by the resource id Robolectric records for each drawable, not by
        // pixels.
        fun rowsOf(activity: Activity): List<Pair<String, Int>> {
            return rowViews(activity).map {
                it.findViewById<TextView>(ViewIds.tv_label).text.toString() to
                    shadowOf(it.findViewById<ImageView>(ViewIds.iv_icon).drawable).createdFromResId
            }
        }

        // Lists a table's titles in _id order, so tests check the order of saves too; the use
        // blocks close cursor and helper even if reading fails.
        fun historyTitles(table: String): List<String> =
            HistoryDbHelper(RuntimeEnvironment.getApplication(), "qrc", 3).use { helper ->
                helper.openDatabase().rawQuery("SELECT title FROM $table ORDER BY _id", null)
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            }
    }

    /**
     * setup() takes the activity through create, start and resume; visible() attaches its window
     * so views accept clicks.
     */
    private fun launch(intent: Intent): ResultScan = Robolectric.buildActivity(ResultScan::class.java, intent).setup().visible().get()

    private fun clickRow(activity: Activity, label: String) {
        // Labels must match exactly, trailing space included; a missing label throws and fails the
        // test. The click reaches a detached row view, so only a listener set on that view when it
        // is created or bound will run.
        rowViews(activity).first { it.findViewById<TextView>(ViewIds.tv_label).text.toString() == label }.performClick()
    }

    @Test
    fun eachKindOfTextGetsItsRowsAndIcons() {
        val web = R.drawable.ic_public_black_24dp
        val search = R.drawable.ic_search_black_24dp
        val mail = R.drawable.ic_mail_black_24dp
        // Each scanned text maps to its rows in display order; MECARD "ann lee" shows as "Ann
        // lee", lower-case smsto is read, and plain words get only a search row.
        val cases = mapOf(
            "https://example.org" to listOf("Open website" to web),
            "MECARD:N:ann lee;TEL:0811;EMAIL:ann@example.org;URL:www.ann.example.org;ADR:Main Street 1;;" to listOf(
                "Save Contact (Ann lee)" to R.drawable.ic_contact_phone_black_24dp, "Dial phone 0811" to R.drawable.ic_phone_black_24dp,
                "Email to ann@example.org" to mail, "Open website www.ann.example.org" to web,
                "Search address on google " to R.drawable.ic_location_on_black_24dp, "Search Ann lee on google " to search),
            VCARD to listOf("Search Acme on google " to search, "Save Contact (Budi santoso)" to R.drawable.ic_contact_phone_black_24dp,
                "Dial phone 0811" to R.drawable.ic_phone_black_24dp, "Dial phone 0822" to R.drawable.ic_phone_black_24dp,
                "Dial phone 0833" to R.drawable.ic_phone_black_24dp, "Search address on google " to R.drawable.ic_location_on_black_24dp,
                "Email to budi@example.org" to mail, "Open website http://budi.example.org" to web, "Search Budi santoso on google " to search),
            "tel:0812345" to listOf("Dial phone 0812345" to R.drawable.ic_phone_black_24dp),
            "MATMSG:TO:a@example.org;SUB:Hi;BODY:Hello there;;" to listOf("Email to a@example.org" to mail),
            "smsto:0812:see you" to listOf("Message to 0812" to mail),
            "WIFI:S:home;T:WPA/WPA2;P:secret;;" to listOf("Connect to home" to R.drawable.ic_wifi_black_24dp),
            "just some words" to listOf("Search on google" to search),
        )
        for ((text, rows) in cases) {
            // Every case uses CODE_39 to show that tv_type echoes the fromat extra; the text is
            // the assertion message, so a failure names its case.
            val activity = launch(scanIntent(text, "CODE_39"))
            assertEquals(text, rows, rowsOf(activity))
            assertEquals(text, activity.findViewById<TextView>(R.id.tv_result).text.toString())
            assertEquals("CODE_39", activity.findViewById<TextView>(R.id.tv_type).text.toString())
            // The title should be the name in the "Save Contact (...)" row, else the app's name:
            // "Budi santoso" for the vCard, app_name for "tel:0812345".
            val contact = rows.firstNotNullOfOrNull { Regex("Save Contact \\((.*)\\)").matchEntire(it.first)?.groupValues?.get(1) }
            assertEquals(text, contact ?: app.getString(R.string.app_name), activity.supportActionBar!!.title.toString())
        }
    }

    @Test
    fun savingAContactAsksForThePermissionThenInsertsTheContact() {
        val activity = launch(scanIntent(VCARD))
        clickRow(activity, "Save Contact (Budi santoso)")
        // The first click only asks for WRITE_CONTACTS, which Robolectric records as a started
        // ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Granting on the application before answering means the later click finds the permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.WRITE_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.type)
        assertEquals("Budi santoso", insert.getStringExtra(ContactsContract.Intents.Insert.NAME))
        // The three TEL lines fill PHONE, SECONDARY_PHONE and TERTIARY_PHONE in written order:
        // 0811, 0822, 0833.
        assertEquals("0811", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertEquals("0822", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE))
        assertEquals("0833", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE))
        assertEquals("budi@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL))
        assertEquals("Jalan 1", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL))
        assertEquals("Acme", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY))
        // With the permission held, a second click inserts straight away, with no new request.
        clickRow(activity, "Save Contact (Budi santoso)")
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun deniedPermissionsStartNothingAndSayWhy() {
        for ((row, message) in listOf("Save Contact (Budi santoso)" to "Please grant write contact permission to use save contact feature",
                "Dial phone 0822" to "Please grant call permission to use call feature")) {
            val activity = launch(scanIntent(VCARD))
            clickRow(activity, row)
            val request = shadowOf(activity).lastRequestedPermission
            // Denies the recorded request under its own request code, as the system would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // Popping the request must leave the queue empty: no insert or call started after the
            // denial.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun dialWebsiteMailSmsAndSearchRowsStartTheirApps() {
        // Granted before launch so the dial row calls at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        var activity = launch(scanIntent(VCARD))
        clickRow(activity, "Dial phone 0822")
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals(Uri.parse("tel:0822"), it.data) }
        clickRow(activity, "Open website http://budi.example.org")
        assertEquals(Uri.parse("http://budi.example.org"), shadowOf(activity).nextStartedActivity.data)
        clickRow(activity, "Search address on google ")
        // The address search puts the ADR value, "Jalan 1", in the q parameter.
        assertEquals("Jalan 1", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("q"))

        activity = launch(scanIntent("MECARD:N:ann;TEL:0811;URL:www.ann.example.org;;"))
        clickRow(activity, "Open website www.ann.example.org")
        assertEquals(Uri.parse("http://www.ann.example.org"), shadowOf(activity).nextStartedActivity.data)

        activity = launch(scanIntent("MATMSG:TO:a@example.org;SUB:Hi;BODY:Hello there;;"))
        clickRow(activity, "Email to a@example.org")
        // Mail goes through a chooser, so the SENDTO intent is taken from EXTRA_INTENT; SUB and
        // BODY become subject and text.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:a@example.org"), mail.data)
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_TEXT))

        // Only the colon after the number splits it from the body, so "see you at 10:30" keeps its
        // own colon.
        activity = launch(scanIntent("SMSTO:0812:see you at 10:30"))
        clickRow(activity, "Message to 0812")
        shadowOf(activity).nextStartedActivity.let {
            assertEquals("vnd.android-dir/mms-sms", it.type)
            assertEquals("0812", it.getStringExtra("address"))
            assertEquals("see you at 10:30", it.getStringExtra("sms_body"))
        }

        activity = launch(scanIntent("fish & chips #1 100%"))
        clickRow(activity, "Search on google")
        // The characters &, # and % must reach the URI escaped: an unescaped & or # would cut the
        // q value short, so getQueryParameter returns the whole text only if all were encoded.
        shadowOf(activity).nextStartedActivity.data!!.let {
            assertEquals("www.google.com", it.host)
            assertEquals("fish & chips #1 100%", it.getQueryParameter("q"))
        }
    }

    @Test
    fun wifiRowConnectsOrSaysItIsConnected() {
        val wifi = app.getSystemService(WifiManager::class.java)
        // Wi-Fi is switched off first, to show that the click turns it on.
        wifi.isWifiEnabled = false
        // The SSID is already quoted in the QR text; the label keeps the quotes and the saved SSID
        // has one pair, while the password gains quotes.
        var activity = launch(scanIntent("WIFI:S:\"home\";T:WPA;P:secret;;"))
        clickRow(activity, "Connect to \"home\"")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(wifi.isWifiEnabled)
        val network = wifi.configuredNetworks.single()
        assertEquals("\"home\"", network.SSID)
        assertEquals("\"secret\"", network.preSharedKey)

        // WifiInfo's no-argument constructor and setSSID are hidden from apps, so the connection
        // to home is built through reflection.
        val connected = ReflectionHelpers.callConstructor(WifiInfo::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(connected, "setSSID",
            ReflectionHelpers.ClassParameter.from(Class.forName("android.net.wifi.WifiSsid"),
                ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.net.wifi.WifiSsid"), "fromBytes",
                    ReflectionHelpers.ClassParameter.from(ByteArray::class.java, "home".toByteArray()))))
        shadowOf(wifi).setConnectionInfo(connected)
        // With home as the current connection, scanning the same SSID only shows a toast and
        // starts nothing.
        activity = launch(scanIntent("WIFI:S:home;T:WPA;P:secret;;"))
        clickRow(activity, "Connect to home")
        assertEquals("Connected to home", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // The host's WifiManager never fails to add a network, so the failure's message is shown directly.
        activity.showWifiConnectError("home")
        assertEquals("Filed connect to home", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFreshScanIsSavedToHistoryOnceUnderItsTitle() {
        launch(scanIntent("WIFI:S:home;T:WPA;P:secret;;"))
        launch(scanIntent(VCARD))
        // Reopened from History with history "1", so it is not saved again; only the Wi-Fi scan,
        // titled "Wifi home", and the vCard, titled by its contact name, are stored.
        launch(scanIntent("tel:0812").putExtra("history", "1"))
        assertEquals(listOf("Wifi home", "Budi santoso"), historyTitles("history"))
    }

    @Test
    fun shareSendsTheTextAloneOrTheImageThroughTheFileProvider() {
        CreateQrTest.forgetFileProviderRoots()
        var activity = launch(scanIntent("hello share"))
        activity.findViewById<View>(R.id.iv_share).performClick()
        val withImage = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", withImage.type)
        assertEquals("hello share", withImage.getStringExtra(Intent.EXTRA_TEXT))
        val uri = withImage.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("studio.telvotor.qrdanbarcodescanner.provider", uri.authority)
        assertEquals("QR Code.png", uri.lastPathSegment)
        assertTrue(java.io.File(app.cacheDir, "QR Code.png").length() > 0)

        // Reopened from Bookmark with a note and a one-byte imgstr that is no image, the scan
        // shares plain text with the note after a blank line.
        activity = launch(scanIntent("saved text").putExtra("history", "1").putExtra("bookmark", "1")
            .putExtra("catatan", "call back").putExtra("imgstr", byteArrayOf(0)))
        activity.findViewById<View>(R.id.iv_share).performClick()
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", text.type)
        assertEquals("saved text\n\nnote: call back", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyPutsTheResultOnTheClipboardAndSelectsIt() {
        val activity = launch(scanIntent("copy all of me"))
        activity.findViewById<View>(R.id.iv_copy).performClick()
        assertEquals("copy all of me", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        val result = activity.findViewById<TextView>(R.id.tv_result)
        result.clearFocus()
        // Focus is dropped and retaken before the selection is read, which must then span the
        // whole text, 0 to 14, the length of "copy all of me".
        result.requestFocus()
        assertEquals(0, Selection.getSelectionStart(result.text))
        assertEquals("copy all of me".length, Selection.getSelectionEnd(result.text))
    }

    /**
     * Bookmarks through the dialog a user sees: it must echo the result text, take the note and
     * close after Go, whether the bookmark was stored or not.
     */
    private fun saveBookmark(activity: ResultScan, note: String) {
        activity.findViewById<View>(R.id.iv_bookmark).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.findViewById<TextView>(R.id.tv_result).text.toString(),
            dialog.findViewById<TextView>(ViewIds.tv_content_ctt).text.toString())
        dialog.findViewById<EditText>(ViewIds.etcatatan_ctt).setText(note)
        dialog.findViewById<Button>(ViewIds.dialogGo_ctt).performClick()
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun bookmarkStoresTheScanWithItsNoteAndShowsTheInterstitial() {
        val activity = launch(scanIntent("bookmark me"))
        // Runs the main looper's pending tasks so work posted during start-up has finished before
        // interstitialAd is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.interstitialAd != null)
        saveBookmark(activity, "my note")
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        assertNull(activity.interstitialAd)
        // The scanned text is stored as both title and result_text, with the note in catatan.
        HistoryDbHelper(app, "qrc", 3).openDatabase().rawQuery("SELECT title, result_text, catatan FROM bookmark", null).use {
            assertTrue(it.moveToNext())
            assertEquals(listOf("bookmark me", "bookmark me", "my note"), (0..2).map { i -> it.getString(i) })
        }

        val opened = launch(scanIntent("bookmark me").putExtra("history", "1").putExtra("bookmark", "1").putExtra("catatan", "my note"))
        // When opened from Bookmark, the bookmark icon is hidden and the note is shown as "note:
        // my note".
        assertEquals(View.GONE, opened.findViewById<View>(R.id.iv_bookmark).visibility)
        assertEquals("note: my note", opened.findViewById<TextView>(R.id.tv_catatan).text.toString())
    }

    @Test
    fun aBookmarkPastTheLimitIsNotStoredAndCancelStoresNothing() {
        // A limit of one, stored as the string "1" and committed before the activity starts.
        app.getSharedPreferences("Sesi", Context.MODE_PRIVATE).edit().putString("limit", "1").commit()
        val activity = launch(scanIntent("first"))
        saveBookmark(activity, "")
        // Over the limit: the dialog still closes, but no second row is stored.
        saveBookmark(activity, "again")
        assertEquals(listOf("first"), historyTitles("bookmark"))
        activity.findViewById<View>(R.id.iv_bookmark).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Cancel closes the dialog and stores nothing.
        dialog.findViewById<Button>(ViewIds.dialogCancel_ctt).performClick()
        assertTrue(!dialog.isShowing)
        assertEquals(listOf("first"), historyTitles("bookmark"))
    }
}
