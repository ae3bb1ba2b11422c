/*
 * Shows a QR code encoded from the "textqr" intent extra and lets the user resize it, center a
 * picked gallery image on it, save it to shared pictures, or share it. Two seek bars drive the
 * rendering: qrSize sets the encode size, and when a drag ends updateQrBitmap re-encodes the code
 * and overlayIcon draws iconBitmap over whatever the image view then holds. Save and share export
 * the image view's current bitmap scaled to qrSize. Both first pass a storage permission check; if
 * a request is needed, onRequestPermissionsResult resumes the action by its request code. fileName
 * stays empty until a name is confirmed, and while it is empty, leaving the screen asks whether to
 * save first.
 */
package studio.telvotor.qrdanbarcodescanner

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import app.qr.ui.AdPreferences
import app.qr.ui.QrInterstitialCallback
import app.qr.ui.ResultCreateQRTracker

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Suppresses deprecation warnings for the older platform calls used below, such as
 * startActivityForResult, onBackPressed and defaultDisplay.getMetrics.
 */
@Suppress("DEPRECATION")
class ResultCreateQR : AppCompatActivity() {

    private var resultImageView: ImageView? = null
    private var nameView: TextView? = null
    private var qrText: String? = null
    /**
     * An empty value means nothing has been saved yet. The back and home handlers test it to
     * decide whether to ask before leaving. After a save it also prefills the next file name
     * dialog.
     */
    private var fileName: String = ""

    /**
     * Used both as the MediaStore relative path under Pictures on API 29+ and as the folder under
     * the external storage root on older versions.
     */
    private val folderName = "QRCode Image"

    private var actionBar: ActionBar? = null
    @JvmField var adView: AdView? = null
    private val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    @JvmField var interstitialAd: InterstitialAd? = null
    private var adLoading: Boolean = false
    lateinit var prefs: AdPreferences
    @JvmField var clickCount: Int = 0
    @JvmField var lastDate: String? = ""
    @JvmField var saveCount: Int = 0

    /**
     * The banner is destroyed in onResume once the same day's clickCount exceeds this value, that
     * is from the sixth click on.
     */
    @JvmField var adThreshold = 5
    /**
     * Yields a day key such as 20240131. onResume compares it with the stored lastDate to reset
     * the click counter once per day.
     */
    @JvmField val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private val readableFormat = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())

    /**
     * Edge length in pixels requested from the encoder and used for every export. It starts at 500
     * and the QR seek bar changes it.
     */
    private var qrSize = 500
    /**
     * Current icon edge in pixels. By default it is iconRatio times qrSize, for example 500 × 0.21
     * = 105. The icon seek bar can lower it.
     */
    private var iconSize: Double = 500 * 0.21
    /**
     * Latest plain encoded QR without an icon. It is null when encoding failed, and save and share
     * treat null as "No image".
     */
    private var qrBitmap: Bitmap? = null
    /**
     * Icon picked from the gallery. Once it is set, releasing either seek bar redraws it over a
     * freshly encoded code.
     */
    private var iconBitmap: Bitmap? = null
    private val iconRatio = 0.21
    private var qrSizeBar: SeekBar? = null
    private var iconSizeBar: SeekBar? = null
    private var qrSizeLabel: TextView? = null
    private var iconSizeLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar = supportActionBar
        setContentView(R.layout.resultcreate_qr)

        prefs = AdPreferences(this)
        // The !! throws if the stored click count comes back null.
        clickCount = prefs.getClickCount()!!
        lastDate = prefs.getDate()
        // Reads the stored save count directly from the shared preferences, with 0 when nothing is
        // stored.
        saveCount = prefs.prefs.getInt(prefs.saveCountKey, 0)

        adView = findViewById(R.id.adView)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        val intent = intent
        intent.getStringExtra("type_qr")
        qrText = intent.getStringExtra("textqr")
        resultImageView = findViewById(R.id.result_qr)
        val qrValueText = findViewById<TextView>(R.id.text_qreate_qr)
        nameView = findViewById(R.id.text_name)
        val shareButton = findViewById<ImageView>(R.id.img_share_qr)
        val saveButton = findViewById<ImageView>(R.id.img_save_qr)
        val galleryButton = findViewById<Button>(R.id.bt_addicon)
        qrSizeBar = findViewById(R.id.seekBar)
        iconSizeBar = findViewById(R.id.seekBar_icon)
        qrSizeLabel = findViewById(R.id.tv_pixel)
        iconSizeLabel = findViewById(R.id.tv_pixel_icon)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The max is set before the progress so the initial 500 is not clamped by a smaller
        // default max.
        qrSizeBar?.max = 3000
        updateSizeLabels()
        // The progress is set before the listener is attached, so the initial value does not
        // trigger the resize logic below.
        qrSizeBar?.progress = qrSize
        qrSizeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // While dragging, only the view is resized and the sizes are recomputed. The
                // expensive re-encode waits for onStopTrackingTouch, so it runs once per drag.
                resultImageView?.layoutParams?.width = progress
                resultImageView?.layoutParams?.height = progress
                qrSize = progress
                // Changing the QR size resets the icon to 21% of it. For example, dragging to 1000
                // gives iconSize 210, which also becomes the icon bar's new maximum.
                iconSize = qrSize * iconRatio
                if (iconBitmap != null) {
                    iconSizeBar?.max = iconSize.toInt()
                    iconSizeBar?.progress = iconSize.toInt()
                }
                updateSizeLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Re-encoding replaces the displayed image with a plain code, so the icon must be
                // drawn again afterwards. Passing true sizes it from qrSize instead of the icon
                // bar.
                updateQrBitmap()
                if (iconBitmap != null) {
                    val finalBitmap = overlayIcon(iconBitmap!!, true)
                    resultImageView?.setImageBitmap(finalBitmap)
                }
            }
        })

        // The icon bar's max equals the default icon size, so the icon can only shrink below 21%
        // of the QR width, never grow past it.
        iconSizeBar?.max = iconSize.toInt()
        iconSizeBar?.progress = iconSize.toInt()
        iconSizeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                iconSize = progress.toDouble()
                updateSizeLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Redraws from a fresh code with isQrResize false, so the icon uses the size chosen on
            // this bar.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                updateQrBitmap()
                if (iconBitmap != null) {
                    val finalBitmap = overlayIcon(iconBitmap!!, false)
                    resultImageView?.setImageBitmap(finalBitmap)
                }
            }
        })

        shareButton.setOnClickListener { view -> onShareClick(view) }
        saveButton.setOnClickListener { view -> onSaveClick(view) }
        galleryButton.setOnClickListener { view -> onAddIconClick(view) }
        // Renders the first code after the listeners are in place. The text view then shows the
        // raw encoded text.
        updateQrBitmap()
        qrValueText.text = qrText

        // The initialization callback ignores its status. The interstitial is preloaded now so it
        // may be ready by the third save.
        MobileAds.initialize(this) { onAdLoaded(it) }
        loadInterstitialAd()
    }

    /**
     * Returns true when the image read permission is already held. Below API 23 this is always
     * true because permissions are granted at install. Otherwise it starts a request with code 90
     * and returns false, and the answer arrives later in onRequestPermissionsResult. A
     * checkSelfPermission result of 0 means granted.
     */
    private fun checkReadPermission(): Boolean {
        var hasPermission = true
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != 0) {
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_MEDIA_IMAGES"), 90)
                hasPermission = false
            }
        } else if (Build.VERSION.SDK_INT >= 23
            && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0
        ) {
            hasPermission = false
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_EXTERNAL_STORAGE"), 90)
        }
        return hasPermission
    }

    /**
     * Same pattern as checkReadPermission, but it uses the caller's request code. On API 33+ it
     * asks for READ_MEDIA_IMAGES, and on API 23–32 for WRITE_EXTERNAL_STORAGE. A false result
     * means the save or share will resume from onRequestPermissionsResult if the user grants.
     */
    private fun requestWritePermission(requestCode: Int): Boolean {
        var hasPermission = true
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != 0) {
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_MEDIA_IMAGES"), requestCode)
                hasPermission = false
            }
        } else if (Build.VERSION.SDK_INT >= 23
            && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
        ) {
            hasPermission = false
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), requestCode)
        }
        return hasPermission
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_result, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // When nothing is saved yet, it asks first and reports the item as not handled.
                // The dialog's buttons decide whether to finish.
                if (fileName == "") {
                    showSaveConfirmDialog()
                    return false
                }
                adView?.destroy()
                finish()
                return true
            }
            R.id.menu_save -> {
                if (qrBitmap != null) {
                    // With permission already held, the name dialog opens at once. Otherwise it
                    // opens after a grant.
                    if (requestWritePermission(REQUEST_STORAGE_PERMISSION_SAVE)) {
                        showFileNameDialog(this)
                    }
                } else {
                    Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
                }
                return true
            }
            R.id.menu_share -> {
                if (qrBitmap != null) {
                    if (requestWritePermission(REQUEST_STORAGE_PERMISSION_SHARE)) {
                        shareQrCode()
                    }
                } else {
                    Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (fileName == "") {
            showSaveConfirmDialog()
        } else {
            ResourceReleaser.release()
            adView?.destroy()
            finish()
        }
    }

    /**
     * Encodes with medium error correction, UTF-8 text and a one-module quiet zone. Any exception
     * from encoding is printed and gives null, which leaves the image view empty.
     */
    private fun generateQrBitmap(content: String?): Bitmap? {
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1
            )
            val bitMatrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, qrSize, qrSize, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // One ARGB int per matrix cell in row-major order, so the cell at (x, y) sits at index
            // y × width + x.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // Dark modules become opaque black and light modules opaque white.
                    pixels[offset + x] = if (bitMatrix[x, y]) -0x1000000 else -0x1
                }
            }
            // The bitmap takes the matrix's own dimensions, which the encoder returns for the
            // requested qrSize.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun shareQrCode() {
        // Exports what is on screen, including any icon. The image view must hold a BitmapDrawable
        // or the cast throws. Scaling with filtering off keeps module edges hard while producing
        // exactly qrSize × qrSize pixels.
        val tempBitmap = (resultImageView?.drawable as BitmapDrawable).bitmap
        val bitmap = Bitmap.createScaledBitmap(tempBitmap, qrSize, qrSize, false)
        // The PNG is written to the app's private "images" directory first. A write failure stops
        // the share silently after printing the trace.
        val directory = ContextWrapper(this).getDir("images", Context.MODE_PRIVATE)
        val file = File(directory, "image.png")
        try {
            val stream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        // The file is read back from that path and written again into cacheDir as "QR Code.png".
        // That copy is the one shared.
        val uri = Uri.parse(file.absolutePath)
        val imageStream = FileInputStream(uri.path!!)
        val finalBitmap = BitmapFactory.decodeStream(imageStream)
        imageStream.close()
        try {
            val sharedFilePath = "$cacheDir/QR Code.png"
            val shareFile = File(sharedFilePath)
            val fileOutputStream = FileOutputStream(shareFile)
            fileOutputStream.use { finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // FileProvider turns the cache file into a content URI under the authority packageName
            // + ".provider", so the receiving app gets a URI rather than a raw path.
            val shareUri = FileProvider.getUriForFile(this, packageName + ".provider", shareFile)
            val shareIntent = Intent()
            shareIntent.action = "android.intent.action.SEND"
            shareIntent.putExtra("android.intent.extra.STREAM", shareUri)
            shareIntent.type = "image/*"
            startActivity(Intent.createChooser(shareIntent, "Share Image"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Yes starts the save flow, No discards and closes the screen, and Cancel only dismisses the
     * dialog and stays.
     */
    private fun showSaveConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm")
        builder.setMessage("Save Result QR Code ?")
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton("Yes") { _, _ -> onSaveConfirmYes() }
        builder.setNegativeButton("No") { dialog, _ -> onSaveConfirmNo(dialog) }
        builder.setNeutralButton("Cancel") { dialog, _ -> onSaveConfirmCancel(dialog) }
        builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var message: String
        when (requestCode) {
            // After a grant it checks again and, if still allowed, opens the gallery picker. A
            // denial falls through to the toast.
            REQUEST_READ_PERMISSION -> {
                // A grant is recognised only when grantResults has at least one entry and its
                // first entry is 0. An empty array, as when the request is interrupted, counts as
                // a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                    if (checkReadPermission()) {
                        startActivityForResult(
                            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            REQUEST_PICK_IMAGE
                        )
                        return
                    }
                    return
                }
                message = "Please grant read Media or read External Storage permission to add icon"
            }
            REQUEST_STORAGE_PERMISSION_SHARE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                    shareQrCode()
                    return
                }
                message = "Please grant read Media or write External Storage permission to use save or share feature"
            }
            REQUEST_STORAGE_PERMISSION_SAVE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                    showFileNameDialog(this)
                    return
                }
                message = "Please grant read Media or write External Storage permission to use save or share feature"
            }
            else -> return
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        val adRequest = AdRequest.Builder().build()
        // The banner is requested again on every resume, and its listener is attached each time.
        adView?.loadAd(adRequest)
        adView?.setAdListener(ResultCreateQRTracker(this))

        val today = dateFormat.format(Date())
        // On the same day, the banner is destroyed once clicks pass the threshold. On a new day
        // the counter and stored date are reset first, then the banner resumes.
        if (lastDate == today) {
            val view = adView
            if (view == null) {
                return
            }
            if (clickCount > adThreshold) {
                view.destroy()
            } else {
                view.resume()
            }
        } else {
            clickCount = 0
            lastDate = today
            prefs.setClickCount(0)
            prefs.setDate(today)
            adView?.resume()
        }
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Draws the view's current bitmap onto a new bitmap of the same size and config, then
     * stretches the icon into a centered square. The square's edge is qrSize × 0.21 when
     * isQrResize is true, or iconSize otherwise. Callers refresh the view with a plain code first,
     * or earlier overlays stay underneath.
     */
    private fun overlayIcon(overlayBitmap: Bitmap, isQrResize: Boolean): Bitmap {
        val drawable = resultImageView?.drawable as BitmapDrawable
        val qrBitmap = drawable.bitmap
        val qrWidth = qrBitmap.width
        val qrHeight = qrBitmap.height
        val iconWidth = overlayBitmap.width
        val iconHeight = overlayBitmap.height
        val content = qrWidth.toDouble()
        var size: Double = 50.0
        var result = Bitmap.createBitmap(qrWidth, qrHeight, qrBitmap.config)
        Bitmap.createBitmap(size.toInt(), size.toInt(), overlayBitmap.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(qrBitmap, Matrix(), null)
        size = if (isQrResize) qrSize * 0.21 else iconSize
        // Center the icon on the QR code
        val margin = (content - size) / 2
        canvas.drawBitmap(
            overlayBitmap,
            Rect(0, 0, iconWidth, iconHeight),
            Rect(margin.toInt(), margin.toInt(), (size + margin).toInt(), (size + margin).toInt()),
            null
        )
        return result
    }

    private fun onShareClick(view: View) {
        if (qrBitmap != null) {
            if (requestWritePermission(REQUEST_STORAGE_PERMISSION_SHARE)) {
                shareQrCode()
            }
        } else {
            Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
        }
    }

    private fun onSaveClick(view: View) {
        if (qrBitmap != null) {
            if (requestWritePermission(REQUEST_STORAGE_PERMISSION_SAVE)) {
                showFileNameDialog(this)
            }
        } else {
            Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
        }
    }

    private fun onAddIconClick(view: View) {
        // The picker opens only when read permission is already held. Otherwise the request's
        // result reopens it from onRequestPermissionsResult.
        if (checkReadPermission() && checkReadPermission()) {
            startActivityForResult(
                Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                REQUEST_PICK_IMAGE
            )
        }
    }

    /**
     * The buttons are wired after the dialog is shown, replacing the builder's auto-dismiss. This
     * keeps the dialog open when the name is empty.
     */
    private fun onFileNameDialogShow(dialog: AlertDialog, editText: EditText, context: Context, dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view -> onFileNameConfirm(editText, context, dialog, view) }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { view -> onFileNameCancel(dialog, view) }
    }

    private fun onFileNameCancel(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun onSaveConfirmYes() {
        // Without access yet, the file name dialog opens from onRequestPermissionsResult once it
        // is granted.
        if (requestWritePermission(REQUEST_STORAGE_PERMISSION_SAVE)) {
            showFileNameDialog(this)
        }
    }

    private fun onSaveConfirmNo(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        adView?.destroy()
        finish()
    }

    private fun onSaveConfirmCancel(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
    }

    /**
     * fileName is assigned before validation. A blank entry only sets the field error and keeps
     * the dialog open.
     */
    private fun onFileNameConfirm(editText: EditText, context: Context, dialog: AlertDialog, view: View) {
        fileName = editText.text.toString()
        val isEmpty = editText.text.isBlank() || fileName == ""
        if (isEmpty) {
            editText.error = "File name must be fiil"
        }
        if (!isEmpty) {
            // Like share, this exports the on-screen bitmap, icon included, scaled without
            // filtering to qrSize × qrSize.
            val bitmap = (resultImageView?.drawable as BitmapDrawable).bitmap
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, qrSize, qrSize, false)
            if (Build.VERSION.SDK_INT >= 29) {
                val fullName = "$fileName.png"
                val values = createImageValues()
                values.put("relative_path", "Pictures/$folderName")
                values.put("_display_name", fullName)
                // The row is marked pending while bytes are written, so the gallery does not list
                // a partial file. It is cleared by the update below.
                values.put("is_pending", true)
                val imageUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (imageUri != null) {
                    val outStream = context.contentResolver.openOutputStream(imageUri)
                    if (outStream != null) {
                        try {
                            // check throws when compress reports failure. The catch then deletes
                            // the inserted row so no empty entry is left, and it returns before
                            // counting the save.
                            check(resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream))
                            outStream.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            context.contentResolver.delete(imageUri, null, null)
                            Toast.makeText(this, "Failed to save", Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                    values.put("is_pending", false)
                    context.contentResolver.update(imageUri, values, null, null)
                    Toast.makeText(this, "Saved in the Gallery", Toast.LENGTH_LONG).show()
                    saveCount++
                    prefs.setSaveImageCount(saveCount)
                }
            } else {
                // Before API 29 the file goes directly into a folder at the external storage root.
                // The folder is created on first use.
                val directory = File(Environment.getExternalStorageDirectory().toString() + File.separator + folderName)
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                val fullName = "$fileName.png"
                val imageFile = File(directory, fullName)
                try {
                    val outStream = FileOutputStream(imageFile)
                    check(resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream))
                    outStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Failed to save", Toast.LENGTH_LONG).show()
                    return
                }
                val values = createImageValues()
                // The row points the media store at the written file by path, so it appears in the
                // gallery.
                values.put("_data", imageFile.absolutePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                Toast.makeText(this, "Saved in the Gallery", Toast.LENGTH_LONG).show()
                saveCount++
                prefs.setSaveImageCount(saveCount)
            }
            // From the third successful save on, every save shows the interstitial if one is
            // loaded. Otherwise it starts a load for the next time.
            if (saveCount > 2) {
                if (interstitialAd != null) {
                    interstitialAd?.fullScreenContentCallback = QrInterstitialCallback(this)
                    interstitialAd?.show(this)
                } else {
                    loadInterstitialAd()
                }
            }
        }
        if (!isEmpty) {
            dialog.dismiss()
        }
    }

    /**
     * Shared MediaStore columns. date_added is in seconds and datetaken in milliseconds.
     */
    private fun createImageValues(): ContentValues {
        val values = ContentValues()
        values.put("mime_type", "image/png")
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("datetaken", System.currentTimeMillis())
        return values
    }

    fun loadInterstitialAd() {
        // The adLoading guard prevents overlapping loads, and nothing loads while an ad is still
        // cached. Both callbacks clear the guard so a later call can try again.
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, AD_UNIT_ID, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    adLoading = false
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    adLoading = false
                }
            })
        }
    }

    private fun showFileNameDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("File Name")
        val layoutInflater = layoutInflater
        val view = layoutInflater.inflate(R.layout.filename_layout, null)
        val editTextFileName = view.findViewById<EditText>(R.id.et_file_name)
        // Passing null listeners here lets onFileNameDialogShow install its own handlers, which
        // decide when to dismiss.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNeutralButton(android.R.string.cancel, null)
        builder.setView(view)
        // With cancel disabled, only the two buttons can close the dialog.
        builder.setCancelable(false)
        val dialog = builder.create()
        val defaultName = System.currentTimeMillis().toString()
        // It prefills the last saved name. Otherwise it uses the current time in milliseconds as a
        // default name.
        editTextFileName.setText(if (fileName != "") fileName else defaultName)
        dialog.setOnShowListener { dialogInterface -> onFileNameDialogShow(dialog, editTextFileName, context, dialogInterface) }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_PICK_IMAGE) {
            Log.v("ProjectDetails", "REQUEST_PICK_IMAGE called")
            // -1 is RESULT_OK, so a cancelled pick does nothing.
            if (resultCode == -1) {
                if (intent != null) {
                    try {
                        val imageUri = intent.data
                        // The picked image is decoded through the content resolver. Any failure
                        // here, including a null URI or an undecodable image, is caught and shown
                        // as "Failed to add icon!".
                        val selectedImage = contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                        iconBitmap = selectedImage
                        (resultImageView?.drawable as BitmapDrawable).bitmap
                        // The new icon starts at the default 21% of qrSize. After that the icon
                        // size bar and its label become visible.
                        val finalBitmap = overlayIcon(selectedImage, true)
                        resultImageView?.setImageBitmap(finalBitmap)
                        iconSizeLabel?.visibility = View.VISIBLE
                        iconSizeBar?.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        Log.v("toString", " ${e.toString()}")
                        Toast.makeText(this, "Failed to add icon! ", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Log.v("ProjectDetails", "data is null")
                }
            }
        }
    }

    private fun onAdLoaded(status: Any) {}

    /**
     * Request codes matched by onRequestPermissionsResult and onActivityResult.
     * REQUEST_READ_PERMISSION equals the 90 that checkReadPermission uses.
     */
    companion object {
        private const val REQUEST_STORAGE_PERMISSION_SAVE = 2
        private const val REQUEST_STORAGE_PERMISSION_SHARE = 1
        private const val REQUEST_PICK_IMAGE = 1
        private const val REQUEST_READ_PERMISSION = 90
    }

    private fun updateSizeLabels() {
        qrSizeLabel?.text = "width QR : $qrSize"
        // The icon size is truncated for display, for example 105.0 shows as 105.
        iconSizeLabel?.text = "width icon : ${iconSize.toInt()}"
    }

    /**
     * Re-encodes qrText at the current qrSize and replaces the displayed image, dropping any icon
     * overlay. A failed encode sets qrBitmap to null, which clears the view.
     */
    private fun updateQrBitmap() {
        try {
            qrBitmap = generateQrBitmap(qrText)
            resultImageView?.setImageBitmap(qrBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
