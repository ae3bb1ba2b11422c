/*
 * Robolectric tests that open each QR form from MainActivity's Create QR tiles, submit it, and
 * decode the image ResultCreateQR shows to check the exact payload text. The companion helpers are
 * shared with CreateBarcodeTest: fill submits a form, created follows the started intent to the
 * result screen, and save walks the file name dialog into a registered content stream. Save tests
 * grant READ_MEDIA_IMAGES first, and share tests clear FileProvider's static roots so the current
 * test's cache folder is used.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/** The QR forms as MainActivity's "Create QR" opens them, and the QR images ResultCreateQR makes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateQrTest {
    /**
     * The application Robolectric builds for the current test; permissions and content streams are
     * registered on it.
     */
    private val app = RuntimeEnvironment.getApplication()

    companion object {
        /** FileProvider keeps the first test's cache folder in a static map; each test has its own. */
        fun forgetFileProviderRoots() {
            // Call before the first share of a test; reflection is needed because the field is
            // private.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        }

        // Throws if the image view holds no drawable, or one that is not a BitmapDrawable, so it
        // also checks that a bitmap is shown.
        fun shownImage(activity: Activity): Bitmap = (activity.findViewById<ImageView>(R.id.result_qr).drawable as BitmapDrawable).bitmap

        fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
            // Fields not listed keep whatever the form put there.
            for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
            // Pressing create runs the form's checks. On success the next started activity is the
            // result screen; on failure an EditText error is set instead.
            activity.findViewById<View>(R.id.bt_createqr).performClick()
        }

        // Null when the field shows no error.
        fun error(activity: Activity, id: Int) = activity.findViewById<EditText>(id).error?.toString()

        fun pressDialogButton(button: Int) {
            // Idling first lets a just-shown dialog finish its setup so getButton finds the
            // button; idling afterwards runs whatever the click posted.
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Saves the shown image under name through the file name dialog; returns the PNG written. */
        fun save(activity: Activity, name: String, id: Int): ByteArray {
            // Collects the bytes the screen writes to the gallery entry.
            val png = ByteArrayOutputStream()
            // Callers pass 1, 2, 3 in save order, so each save's insert uri meets a stream
            // registered here.
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id"), png)
            activity.findViewById<View>(R.id.img_save_qr).performClick()
            // Replaces the name the dialog suggests.
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_file_name).setText(name)
            pressDialogButton(DialogInterface.BUTTON_POSITIVE)
            // The toast is checked before png is read, so a save that fails without a toast fails
            // the test here.
            assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast())
            return png.toByteArray()
        }
    }

    private fun created(form: Activity): ResultCreateQR {
        // Robolectric records started activities instead of launching them; this takes the latest
        // one.
        val intent = shadowOf(form).nextStartedActivity
        // component is null for an implicit intent, which would end the test here.
        assertEquals(ResultCreateQR::class.java.name, intent.component!!.className)
        return Launch.start(intent)
    }

    @Test
    fun eachFormBuildsItsPayloadAndTheResultShowsItsQrCode() {
        // Each row is a tile, its field inputs and the exact text the QR must hold. The vCard
        // fields come out in a fixed order (FN, ORG, TITLE, TEL, ADR, EMAIL, URL) whatever order
        // they were typed in. A phone number gets a tel: prefix, an SMS is smsto:number:text, and
        // Wi-Fi defaults to WPA.
        val forms = listOf(
            Triple(R.id.rel_text, arrayOf(R.id.et_textqr to "any text"), "any text"),
            Triple(R.id.rel_url, arrayOf(R.id.et_textqr to "https://example.org"), "https://example.org"),
            Triple(R.id.rel_phone, arrayOf(R.id.et_textqr to "0812 345"), "tel:0812 345"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_org to "Acme", R.id.et_title to "Boss",
                R.id.et_phone to "0812", R.id.et_email to "ann@example.org", R.id.et_url to "www.example.org",
                R.id.et_address to "Main St"),
                "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nORG:Acme\nTITLE:Boss\nTEL;TYPE=HOME,VOICE:0812\nADR;TYPE=HOME:Main St" +
                    "\nEMAIL:ann@example.org\nURL:www.example.org\nEND:VCARD"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "0812", R.id.et_email to "ann@example.org",
                R.id.et_url to "http://example.org", R.id.et_address to "Main St"),
                "MECARD:N:Ann;TEL:0812;ADR:Main St;EMAIL:ann@example.org;URL:http://example.org;;"),
            Triple(R.id.rel_sms, arrayOf(R.id.et_to to "0812", R.id.et_textqr to "hi there"), "smsto:0812:hi there"),
            Triple(R.id.rel_email, arrayOf(R.id.et_to to "ann@example.org", R.id.et_subject to "Hello", R.id.et_textqr to "Body"),
                "MATMSG:TO:ann@example.org;SUB:Hello;BODY:Body;"),
            Triple(R.id.rel_wifi, arrayOf(R.id.et_ssid to "home", R.id.et_password to "secret"), "WIFI:S:home;T:WPA;P:secret;;"),
        )
        for ((tile, fields, payload) in forms) {
            val form = Launch.openTile<Activity>("Create QR", tile)
            fill(form, *fields)
            val result = created(form)
            // Decoding the shown image, rather than reading a field, proves the payload reached
            // the bitmap.
            assertEquals(payload, Frames.read(shownImage(result)).text)
            // 500 is the default size before any slider moves.
            assertEquals(500, shownImage(result).width)
        }
        val wifi = Launch.openTile<Activity>("Create QR", R.id.rel_wifi)
        // Choosing no security empties both T and P; a space inside the SSID is kept as typed.
        wifi.findViewById<View>(R.id.rb_none).performClick()
        fill(wifi, R.id.et_ssid to "open net")
        assertEquals("WIFI:S:open net;T:;P:;;", Frames.read(shownImage(created(wifi))).text)
    }

    @Test
    fun reservedCharactersAreEscapedAndTheScanReadsThemBack() {
        // Reserved characters go out escaped with a backslash. WIFI escapes ; , : backslash and
        // double quote; MATMSG escapes : ; and backslash; vCard escapes , and ;; MECARD escapes ;
        // and :. For example, my;net becomes my\;net. The vCard TITLE left empty still appears as
        // an empty TITLE: line.
        val forms = listOf(
            Triple(R.id.rel_wifi, arrayOf(R.id.et_ssid to "my;net", R.id.et_password to "a,b:c\\d\""),
                "WIFI:S:my\\;net;T:WPA;P:a\\,b\\:c\\\\d\\\";;"),
            Triple(R.id.rel_email, arrayOf(R.id.et_to to "ann@example.org", R.id.et_subject to "Re: lunch; today", R.id.et_textqr to "C:\\tmp"),
                "MATMSG:TO:ann@example.org;SUB:Re\\: lunch\\; today;BODY:C\\:\\\\tmp;"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to "Lee, Ann", R.id.et_org to "Acme; Sales", R.id.et_phone to "0812",
                R.id.et_email to "ann@example.org", R.id.et_url to "www.example.org", R.id.et_address to "Main St, 1"),
                "BEGIN:VCARD\nVERSION:3.0\nFN:Lee\\, Ann\nORG:Acme\\; Sales\nTITLE:\nTEL;TYPE=HOME,VOICE:0812\nADR;TYPE=HOME:Main St\\, 1" +
                    "\nEMAIL:ann@example.org\nURL:www.example.org\nEND:VCARD"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to "Lee; Ann", R.id.et_phone to "0812", R.id.et_email to "ann@example.org",
                R.id.et_url to "http://example.org", R.id.et_address to "Jl. 5: Blok A"),
                "MECARD:N:Lee\\; Ann;TEL:0812;ADR:Jl. 5\\: Blok A;EMAIL:ann@example.org;URL:http://example.org;;"),
        )
        // One row per form, in the order of the ResultScan fields listed below; a field the scan
        // does not fill must read as empty.
        val read = mutableListOf<List<String>>()
        for ((tile, fields, payload) in forms) {
            val form = Launch.openTile<Activity>("Create QR", tile)
            fill(form, *fields)
            val code = Frames.read(shownImage(created(form))).text
            assertEquals(payload, code)
            // Feeds the decoded text back as a scan, so unescaping is checked against the same
            // string the QR holds.
            val scan = Launch.start<ResultScan>(ResultScanTest.scanIntent(code))
            read += listOf(scan.wifiSsid, scan.wifiPassword, scan.subject, scan.emailBody, scan.displayName, scan.organization, scan.address)
        }
        // Each row holds the original inputs, so escaping and unescaping must round-trip exactly.
        assertEquals(listOf(
            listOf("my;net", "a,b:c\\d\"", "", "", "", "", ""),
            listOf("", "", "Re: lunch; today", "C:\\tmp", "", "", ""),
            listOf("", "", "", "", "Lee, Ann", "Acme; Sales", "Main St, 1"),
            listOf("", "", "", "", "Lee; Ann", "", "Jl. 5: Blok A"),
        ), read)
    }

    @Test
    fun formsRejectMissingAndInvalidFields() {
        // Each row fills the fields ahead of the one expected to fail with valid values, which
        // shows the checks run in field order and stop at the first bad one. A blank of spaces
        // counts as empty, and a bare domain, an ftp address or empty text fails the URL check.
        val rejections = listOf(
            Triple(R.id.rel_text, arrayOf(R.id.et_textqr to "   "), R.id.et_textqr to "Must be filled!"),
            Triple(R.id.rel_url, arrayOf(R.id.et_textqr to "example.org"), R.id.et_textqr to "invalid!"),
            Triple(R.id.rel_phone, arrayOf(R.id.et_textqr to "call me"), R.id.et_textqr to "invalid!"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to ""), R.id.et_fullnane to "Must be filled!"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "none"), R.id.et_phone to "invalid!"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "1", R.id.et_email to "ann"), R.id.et_email to "invalid!"),
            Triple(R.id.rel_vcard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "1", R.id.et_email to "a@b.c", R.id.et_url to "ftp://x"),
                R.id.et_url to "invalid!"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to " "), R.id.et_fullnane to "Must be filled!"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to ""), R.id.et_phone to "invalid!"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "1", R.id.et_email to "a@b"), R.id.et_email to "invalid!"),
            Triple(R.id.rel_mecard, arrayOf(R.id.et_fullnane to "Ann", R.id.et_phone to "1", R.id.et_email to "a@b.c", R.id.et_url to ""),
                R.id.et_url to "invalid!"),
            Triple(R.id.rel_sms, arrayOf(R.id.et_to to ""), R.id.et_to to "Must be filled!"),
            Triple(R.id.rel_sms, arrayOf(R.id.et_to to "abc"), R.id.et_to to "invalid phone!"),
            Triple(R.id.rel_email, arrayOf(R.id.et_to to ""), R.id.et_to to "Must be filled!"),
            Triple(R.id.rel_email, arrayOf(R.id.et_to to "ann@example"), R.id.et_to to "invalid email!"),
            Triple(R.id.rel_wifi, arrayOf(R.id.et_ssid to " "), R.id.et_ssid to "Must be filled!"),
        )
        for ((tile, fields, expected) in rejections) {
            val form = Launch.openTile<Activity>("Create QR", tile)
            fill(form, *fields)
            // The joined inputs name the failing row in the assertion message.
            assertEquals(fields.joinToString { it.second }, expected.second, error(form, expected.first))
            // A rejected form must not start the result screen.
            assertNull(shadowOf(form).nextStartedActivity)
        }
    }

    @Test
    fun clearButtonEmptiesTheFieldAndHides() {
        for (tile in listOf(R.id.rel_text, R.id.rel_sms, R.id.rel_email)) {
            val form = Launch.openTile<Activity>("Create QR", tile)
            // All three forms share the et_textqr id for their body field.
            val field = form.findViewById<EditText>(R.id.et_textqr)
            val clear = form.findViewById<View>(R.id.bclear)
            field.setText("something")
            // The clear button appears once the field has text.
            assertEquals(View.VISIBLE, clear.visibility)
            clear.performClick()
            assertEquals("", field.text.toString())
            assertEquals(View.GONE, clear.visibility)
        }
    }

    /**
     * Builds a plain text QR and returns its result screen, for the tests that only need some
     * image.
     */
    private fun result(payload: String): ResultCreateQR {
        val form = Launch.openTile<Activity>("Create QR", R.id.rel_text)
        fill(form, R.id.et_textqr to payload)
        return created(form)
    }

    @Test
    fun theSizeSliderReencodesAtTheNewSize() {
        val activity = result("resize me")
        val slider = activity.findViewById<SeekBar>(R.id.seekBar)
        slider.progress = 800
        // Setting progress alone does not fire onStopTrackingTouch, where the screen re-encodes,
        // so the test calls it.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        assertEquals(800, shownImage(activity).width)
        // The larger image must still decode to the same text.
        assertEquals("resize me", Frames.read(shownImage(activity)).text)
    }

    @Test
    fun addIconAsksForReadAccessAndDrawsThePickedImageInTheCentre() {
        val activity = result("with an icon")
        activity.findViewById<View>(R.id.bt_addicon).performClick()
        // The first tap only requests READ_MEDIA_IMAGES; the picker opens after the grant.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // Robolectric records requestPermissions as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // 0 is PERMISSION_GRANTED; Robolectric does not answer the request itself, so the result
        // is delivered by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)

        // A plain red 20 x 20 icon makes its pixels easy to find in the QR.
        val icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val picked = Uri.parse("content://media/external/images/media/77")
        shadowOf(app.contentResolver).registerInputStream(picked,
            ByteArrayOutputStream().also { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().inputStream())
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val shown = shownImage(activity)
        // (250, 250) is the centre of the 500 px image; red there and 50 px to the left shows the
        // icon is scaled up and centred.
        assertEquals(Color.RED, shown.getPixel(250, 250))
        assertEquals(Color.RED, shown.getPixel(250 - 50, 250))
        // The code must still decode with the icon over its centre.
        assertEquals("with an icon", Frames.read(shown).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seekBar_icon).visibility)

        val iconSlider = activity.findViewById<SeekBar>(R.id.seekBar_icon)
        iconSlider.progress = 40
        shadowOf(iconSlider).onSeekBarChangeListener.onStopTrackingTouch(iconSlider)
        // After progress 40 the centre stays red but the point 50 px to the left does not, so the
        // lower value shrinks the icon.
        assertEquals(Color.RED, shownImage(activity).getPixel(250, 250))
        assertTrue(shownImage(activity).getPixel(250 - 50, 250) != Color.RED)
    }

    @Test
    fun shareSendsTheShownImageThroughTheFileProvider() {
        // Must run before the share builds its uri.
        forgetFileProviderRoots()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = result("share me")
        activity.findViewById<View>(R.id.img_share_qr).performClick()
        // The started intent is a chooser; the send intent travels inside it under EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        assertEquals("studio.telvotor.qrdanbarcodescanner.provider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // The screen writes the image as QR Code.png in the cache folder, which is the file the
        // provider uri points at.
        val file = java.io.File(app.cacheDir, "QR Code.png").readBytes()
        assertEquals("share me", Frames.read(BitmapFactory.decodeByteArray(file, 0, file.size)).text)
    }

    @Test
    fun saveWritesThePngToTheGalleryAndTheThirdSaveShowsTheInterstitial() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = result("save me")
        // Lets work the screen posted at start finish before the first save.
        shadowOf(Looper.getMainLooper()).idle()
        val png = save(activity, "first", 1)
        assertEquals("save me", Frames.read(BitmapFactory.decodeByteArray(png, 0, png.size)).text)
        // The last insert is the gallery row for this save.
        val insert = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("Pictures/QRCode Image", insert.getAsString("relative_path"))
        assertEquals("first.png", insert.getAsString("_display_name"))
        assertEquals("image/png", insert.getAsString("mime_type"))
        // saveCount counts saves since the last interstitial: 1 after the first.
        assertEquals(1, activity.saveCount)
        save(activity, "second", 2)
        assertEquals(2, activity.saveCount)
        // After the second save, an interstitial is loaded and waiting.
        assertTrue(activity.interstitialAd != null)
        save(activity, "third", 3)
        // The third save shows it: the count goes back to 0, the ad reference is dropped, and 0 is
        // also stored under jmlsaveimageqr in Sesi.
        assertEquals(0, activity.saveCount)
        assertNull(activity.interstitialAd)
        assertEquals(0, app.getSharedPreferences("Sesi", 0).getInt("jmlsaveimageqr", -1))
    }

    @Test
    fun aBlankFileNameIsRefusedAndTheDialogStays() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = result("no name")
        activity.findViewById<View>(R.id.img_save_qr).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.et_file_name)
        // The dialog suggests a numeric name greater than 0.
        assertTrue(name.text.toString().toLong() > 0)
        // Spaces only count as blank.
        name.setText("  ")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("File name must be fiil", name.error.toString())
        assertTrue(dialog.isShowing)
        // No gallery row is inserted for a refused name.
        assertEquals(0, shadowOf(app.contentResolver).insertStatements.size)
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun leavingWithoutASaveAsksFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        var activity = result("leave me")
        // Back on an unsaved result asks first instead of finishing.
        activity.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Save Result QR Code ?", ask.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Neutral keeps the screen open.
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        // Positive opens the file name dialog instead of leaving.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_file_name) != null)
        activity.onBackPressed()
        // Negative leaves without saving.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)

        activity = result("saved first")
        save(activity, "kept", 1)
        // After a save, back finishes at once without asking.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // With access denied, the positive answer requests the permission first; the name dialog
        // comes only after the grant.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity = result("asked for access")
        activity.onBackPressed()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(!activity.isFinishing)
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Delivers the grant by hand, as Robolectric does not answer the request itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_file_name) != null)
    }
}
