/*
 * Robolectric tests that open each of the twelve barcode types from MainActivity's Create barcode
 * tiles, submit a value, and decode the image ResultCreateBAR shows. Tile n, names[n - 1] and
 * values[n - 1] line up by index. The result image is the code with a caption band underneath, so
 * readers crop it to the code's height before decoding. Save and share reuse CreateQrTest's
 * helpers.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import kotlin.math.roundToInt
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import studio.telvotor.qrdanbarcodescanner.CreateQrTest.Companion.error
import studio.telvotor.qrdanbarcodescanner.CreateQrTest.Companion.save
import studio.telvotor.qrdanbarcodescanner.CreateQrTest.Companion.shownImage

/** The barcode form as MainActivity's "Create barcode" opens it, and the images ResultCreateBAR makes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateBarcodeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The type names in tile order: tipe1 is DATA_MATRIX and tipe12 is EAN_13.
     */
    private val names = listOf("DATA_MATRIX", "AZTEC", "PDF_417", "CODE_39", "CODE_93", "CODE_128", "CODABAR", "ITF",
        "UPC_A", "UPC_E", "EAN_8", "EAN_13")
    private val tiles = listOf(R.id.tipe1, R.id.tipe2, R.id.tipe3, R.id.tipe4, R.id.tipe5, R.id.tipe6, R.id.tipe7,
        R.id.tipe8, R.id.tipe9, R.id.tipe10, R.id.tipe11, R.id.tipe12)

    /**
     * type is 1-based, so form(12) opens tipe12.
     */
    private fun form(type: Int): CreateBAR = Launch.openTile("Create barcode", tiles[type - 1])

    /**
     * single throws unless exactly one of the two fields is visible, so every call also checks
     * that a type shows one input.
     */
    private fun field(form: Activity) = listOf(R.id.et_textbar, R.id.et_textbarnumber)
        .map { form.findViewById<EditText>(it) }.single { it.visibility == View.VISIBLE }

    private fun create(form: Activity, value: String): ResultCreateBAR {
        field(form).setText(value)
        form.findViewById<View>(R.id.bt_createqr).performClick()
        // The form only starts the result intent; Launch.start builds the result screen from it.
        return Launch.start(shadowOf(form).nextStartedActivity)
    }

    /** The code read from the shown image above its caption band. */
    private fun readCode(result: Activity, codeHeight: Int) =
        Frames.read(Bitmap.createBitmap(shownImage(result), 0, 0, shownImage(result).width, codeHeight))

    @Test
    fun eachTypeEncodesTheValueWithItsCaption() {
        val values = listOf("Data matrix 1", "Aztec text", "PDF text", "CODE39", "CODE93", "Code 128", "12345", "12345678",
            "036000291452", "04252614", "96385074", "4006381333931")
        for (type in 1..12) {
            val form = form(type)
            assertEquals(names[type - 1], form.findViewById<TextView>(R.id.texttipe).text.toString())
            val result = create(form, values[type - 1])
            assertEquals(names[type - 1], result.findViewById<TextView>(R.id.tv_type).text.toString())
            // ZXing sizes the 2D symbols by whole modules; the 1D ones and AZTEC fill 500 x 200 (AZTEC 500 x 500).
            if (type == 2 || type > 3) assertEquals(500 to if (type == 2) 570 else 228, shownImage(result).width to shownImage(result).height)
            // The checked sizes include the caption band: 228 is 200 x 1.14 and 570 is 500 x 1.14,
            // so dividing by 1.14 gives back the code height. Types 1 and 3, whose sizes are not
            // checked, are cropped with the same ratio.
            val read = readCode(result, (shownImage(result).height / 1.14).roundToInt())
            // Checking the decoded format as well as the text catches a form that encodes in the
            // wrong type.
            assertEquals(names[type - 1], read.barcodeFormat.name)
            assertEquals(values[type - 1], read.text)
        }
    }

    @Test
    fun theCheckboxShowsAndHidesTheCaptionAndTheSlidersReencode() {
        // Type 6 is CODE_128.
        val result = create(form(6), "Code 128")
        // Collects every pixel from row 200 down, the caption band under the 200 px code; black
        // there means the caption was drawn.
        val band = shownImage(result).let { image -> (200 until image.height).flatMap { y -> (0 until image.width).map { x -> image.getPixel(x, y) } } }
        assertTrue(band.contains(Color.BLACK))
        result.findViewById<CheckBox>(R.id.cbcontent).isChecked = false
        // Without the caption, the image is just the code, 200 px high.
        assertEquals(200, shownImage(result).height)
        for ((id, size) in listOf(R.id.seekBar to 800, R.id.seekBar_height to 300)) {
            val slider = result.findViewById<SeekBar>(id)
            slider.progress = size
            // Setting progress alone does not fire onStopTrackingTouch, where the screen
            // re-encodes, so the test calls it.
            shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        }
        assertEquals(800, shownImage(result).width)
        assertEquals(300, shownImage(result).height)
        // The whole image decodes here, since no caption band is left to crop.
        assertEquals("Code 128", Frames.read(shownImage(result)).text)
    }

    @Test
    fun contentTheTypeCannotHoldIsShownAsInvalidInRed() {
        // EAN_13 takes 13 digits, so the five-digit value cannot be encoded and the type label
        // becomes a red warning.
        val result = create(form(12), "12345")
        val type = result.findViewById<TextView>(R.id.tv_type)
        assertEquals("invalid content!", type.text.toString())
        assertEquals(Color.RED, type.currentTextColor)
    }

    @Test
    fun thePickerFiltersAndSwitchesTheTypeAndField() {
        val form = form(1)
        assertEquals(R.id.et_textbar, field(form).id)
        // DATA_MATRIX takes any text in et_textbar.
        assertEquals("Text or number", form.findViewById<TextView>(R.id.textnote).text.toString())
        form.findViewById<View>(R.id.text_view_for_dropdown).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val list = picker.findViewById<ListView>(R.id.listView_of_searchableSpinner)
        // Unfiltered, the picker lists all twelve types in tile order.
        assertEquals(names, (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        picker.findViewById<EditText>(R.id.editText_of_searchableSpinner).setText("EAN")
        val end = System.currentTimeMillis() + 5000
        // The filter runs off the main thread and posts its result to the main looper, so the test
        // idles and polls every 10 ms, for up to five seconds.
        while (list.adapter.count != 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf("EAN_8", "EAN_13"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Position 1 of the filtered list is EAN_13.
        shadowOf(list).performItemClick(1)
        assertTrue(!picker.isShowing)
        assertEquals("EAN_13", form.findViewById<TextView>(R.id.texttipe).text.toString())
        // Number-only types switch to et_textbarnumber.
        assertEquals(R.id.et_textbarnumber, field(form).id)
        assertEquals("Number only", form.findViewById<TextView>(R.id.textnote).text.toString())
        val result = create(form, "4006381333931")
        // Crops to 200 rows, the code height of a 1D type.
        assertEquals("EAN_13", readCode(result, 200).barcodeFormat.name)
    }

    @Test
    fun theFormRejectsEmptyAndOverlongInputAndClearsTheVisibleField() {
        var form = form(3)
        // Spaces only count as empty.
        field(form).setText("  ")
        form.findViewById<View>(R.id.bt_createqr).performClick()
        assertEquals("Must be filled!", error(form, R.id.et_textbar))
        assertNull(shadowOf(form).nextStartedActivity)

        form = form(8)
        // Type 8 is ITF, limited to 30 digits.
        assertEquals("1. Number only\n2. Maximum 30 digit", form.findViewById<TextView>(R.id.textnote).text.toString())
        // 31 digits is one over the limit; the error reuses the note text.
        field(form).setText("1".repeat(31))
        form.findViewById<View>(R.id.bt_createqr).performClick()
        assertEquals("1. Number only\n2. Maximum 30 digit", error(form, R.id.et_textbarnumber))
        assertNull(shadowOf(form).nextStartedActivity)
        // Type 9, UPC_A, allows 12 digits.
        assertEquals("1. Number only\n2. Maximum 12 digit", form(9).findViewById<TextView>(R.id.textnote).text.toString())

        // form is still the ITF form holding 31 digits, so the clear button shows.
        val clear = form.findViewById<View>(R.id.bclear)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", field(form).text.toString())
        assertEquals(View.GONE, clear.visibility)
    }

    @Test
    fun shareAndSaveTheBarcodeAndTheThirdSaveShowsTheInterstitial() {
        // Must run before the share below builds its provider uri.
        CreateQrTest.forgetFileProviderRoots()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val result = create(form(4), "SHARE39")
        result.findViewById<View>(R.id.img_share_qr).performClick()
        // The share opens a chooser; the send intent travels inside it under EXTRA_INTENT.
        val share = shadowOf(result).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", share.type)
        assertEquals("studio.telvotor.qrdanbarcodescanner.provider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // Lets the share's posted work finish before saving.
        shadowOf(Looper.getMainLooper()).idle()

        // The ids 1 to 3 follow the order of saves in this test.
        val png = save(result, "bar", 1)
        val saved = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size)
        // A CODE_39 image keeps its code in the top 200 rows, above the caption band.
        assertEquals("SHARE39", Frames.read(Bitmap.createBitmap(saved, 0, 0, saved.width, 200)).text)
        val insert = shadowOf(app.contentResolver).insertStatements.last().contentValues
        // Saved files go under Pictures/QRCode Image, named as the given name plus .png.
        assertEquals("Pictures/QRCode Image", insert.getAsString("relative_path"))
        assertEquals("bar.png", insert.getAsString("_display_name"))
        save(result, "bar2", 2)
        // The count grows by one per save.
        assertEquals(2, result.saveCount)
        save(result, "bar3", 3)
        // The third save shows the interstitial: the count restarts at 0 and no ad is held.
        assertEquals(0, result.saveCount)
        assertNull(result.interstitialAd)

        result.findViewById<View>(R.id.img_save_qr).performClick()
        val name = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_file_name)
        // The dialog suggests the last saved name.
        assertEquals("bar3", name.text.toString())
        name.setText("")
        CreateQrTest.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // An empty name keeps the dialog open with this error.
        assertEquals("File name must be fiil", name.error.toString())
        CreateQrTest.pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        // Neutral closes the dialog without saving.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }
}
