/*
 * Builds a barcode image from text passed in the launching intent, lets the user resize it and
 * toggle a text caption, and shares it or saves it as a PNG, while running a banner and an
 * interstitial ad. onCreate reads the "type_bar" and "textqr" extras and wires the seek bars,
 * checkbox and buttons, all of which end in generateCode, the only writer of barcodeBitmap and of
 * the image view's picture. Share and save start from the image view's current drawable, so they
 * carry the caption whenever it is shown. Storage permission is requested with codes 1 (share) and
 * 2 (save), and onRequestPermissionsResult resumes the matching action once it is granted. Ad
 * gating relies on a daily click counter and a lifetime save counter, both persisted through
 * AdPreferences.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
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
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

import app.qr.ui.AdPreferences
import app.qr.ui.BarBannerCallback
import app.qr.ui.BarInterstitialCallback

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ResultCreateBAR : AppCompatActivity() {
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Uncaptioned bitmap from the last successful encode; it stays null until one succeeds, and
     * the share and save entry points check it to decide between acting and showing "No image".
     */
    private var barcodeBitmap: Bitmap? = null

    private var qrImage: ImageView? = null
    private var nameLabel: TextView? = null
    private var typeLabel: TextView? = null

    // Picture width and height
    private var widthSeekBar: SeekBar? = null
    private var heightSeekBar: SeekBar? = null
    private var widthLabel: TextView? = null
    private var heightLabel: TextView? = null
    private var actionBar: ActionBar? = null
    /**
     * Kept as public fields so that the callback objects handed this activity and the companion
     * helpers can reach them.
     */
    @JvmField var settings: AdPreferences? = null
    @JvmField var adView: AdView? = null
    /**
     * Clicks counted today, loaded from AdPreferences; onResume compares it with adThreshold.
     */
    @JvmField var adCounter = 0
    /**
     * Interstitial ready to show, or null while none has loaded; saveFromDialog reads it.
     */
    @JvmField var interstitialAd: InterstitialAd? = null
    /**
     * Set while a load is in flight, so repeated calls do not start overlapping requests.
     */
    private var adLoading = false

    /**
     * Starts a load only when none is running and none is cached. Both callbacks clear adLoading,
     * so after a failure the next call (from a later save) can try again.
     */
    private fun loadInterstitialAd() {
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            InterstitialAd.load(
                this,
                adUnitId,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        // Cached here until a save past the second one shows it.
                        interstitialAd = ad
                        adLoading = false
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                        adLoading = false

                    }
                },
            )
        }
    }


    // reference to qr data
    private var barcodeType: String? = "1"

    /**
     * Total successful saves, persisted; from the third save on, each save tries to show an
     * interstitial.
     */
    @JvmField var saveCount = 0
    private var textToEncode: String? = null
    /**
     * Subfolder under Pictures on Android Q and later, or under the external storage root below Q.
     */
    private val folderName = "QRCode Image"
    /**
     * Last name entered in the save dialog, used to pre-fill it next time; while it is empty a
     * millisecond timestamp is offered instead.
     */
    private var fileName: String = ""

    /**
     * Requested barcode size in pixels, driven by the two seek bars and reused by share and save
     * to rescale the output.
     */
    private var width = 500
    private var height = 200
    private val ratio = 0.21
    /**
     * Banner is dropped once today's click count goes above this, i.e. at 6 clicks but not at 5.
     */
    @JvmField var adThreshold = 5
    @JvmField var lastDate: String? = ""
    /**
     * A yyyyMMdd string changes exactly when the day does, so plain string equality detects a new
     * day.
     */
    @JvmField var dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private var timeFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private var mediaTimeFormat = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar = supportActionBar
        setContentView(R.layout.resultcreate_bar)
        settings = AdPreferences(this)
        // The !! is safe only because settings was assigned on the line above.
        adCounter = settings?.getClickCount()!!
        lastDate = settings?.date
        // Read straight from the preferences under saveCountKey, defaulting to 0 on first run.
        saveCount = settings?.let { it.prefs.getInt(it.saveCountKey, 0) }!!
        adView = findViewById(R.id.adView)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        val intent = intent
        barcodeType = intent.getStringExtra("type_bar")
        textToEncode = intent.getStringExtra("textqr")
        // The type extra must be present and numeric: a missing extra makes the !! below throw,
        // and a non-numeric one makes toInt throw.
        val showHeight: Int? = barcodeType?.toInt()
        // Aztec (type 2) is a square symbol, so the height is raised to match the 500 width,
        // giving a 500×500 request instead of 500×200.
        if (showHeight!! == 2) {
            height = 500
        }
        // Find the ImageView
        qrImage = findViewById(R.id.result_qr)

        // qreat text
        val texQreat = findViewById<TextView>(R.id.text_qreate_qr)

        nameLabel = findViewById(R.id.text_name)
        typeLabel = findViewById<TextView>(R.id.tv_type)

        val scbcontent: CheckBox = findViewById(R.id.cbcontent)

        val share = findViewById<ImageView>(R.id.img_share_qr)
        val save = findViewById<ImageView>(R.id.img_save_qr)

        widthSeekBar = findViewById(R.id.seekBar)
        heightSeekBar = findViewById(R.id.seekBar_height)

        widthLabel = findViewById(R.id.tv_pixel)
        heightLabel = findViewById(R.id.tv_pixel_height)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Both dimensions may be chosen from 0 to 3000 pixels.
        widthSeekBar?.max = 3000
        heightSeekBar?.max = 3000

        // Progress is set before the listener is attached, so these initial values do not trigger
        // onProgressChanged; the labels are therefore filled by hand here.
        updateSizeLabels()
        widthSeekBar?.progress = width
        widthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The view is resized live while dragging, but re-encoding waits for
            // onStopTrackingTouch, so encoding runs once per drag rather than on every progress
            // step.
            override fun onProgressChanged(s: SeekBar, i: Int, v: Boolean) {
                qrImage?.layoutParams?.width = i
                qrImage?.layoutParams?.height = height
                width = i
                updateSizeLabels()
            }

            override fun onStartTrackingTouch(s: SeekBar) {
            }

            override fun onStopTrackingTouch(s: SeekBar) {
                // Re-encode at the final width once the drag ends.
                generateCode()
            }
        })

        heightSeekBar?.progress = height
        heightSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, v: Boolean) {
                qrImage?.layoutParams?.width = width
                qrImage?.layoutParams?.height = i
                height = i
                updateSizeLabels()
            }

            override fun onStartTrackingTouch(s: SeekBar) {
            }

            override fun onStopTrackingTouch(s: SeekBar) {
                generateCode()
            }
        })

        // Toggling the checkbox flips showText and re-renders, so the caption appears or
        // disappears at once.
        scbcontent.setOnCheckedChangeListener { s, v -> onTextToggled(this, s, v) }
        share.setOnClickListener { onShareClicked(this, it) }
        save.setOnClickListener { onSaveClicked(this, it) }
        // First render with the intent's type and text at the default or Aztec-adjusted size.
        generateCode()

        texQreat.text = textToEncode

        MobileAds.initialize(this) {}
        // Preloaded early so an ad may be ready by the time the save count passes two.
        loadInterstitialAd()
    }


    /**
     * Routes each grant back to the action that asked for it: 1 shares, 2 opens the file-name
     * dialog, and 90 opens the gallery picker. Only the first result is checked, since each
     * request here names a single permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage()
                } else {
                    Toast.makeText(
                        this,
                        "Please grant read Media or write External Storage permission to use save or share feature",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            2 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFileNameDialog(this)
                } else {
                    Toast.makeText(
                        this,
                        "Please grant read Media or write External Storage permission to use save or share feature",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // After a grant, the read permission suited to the SDK level is checked again; if it
            // is still missing, it is requested with code 90 once more, which returns here. Once
            // it is present, the picker is started with request code 1.
            90 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Request READ_MEDIA_IMAGES (Android 13+) or READ_EXTERNAL_STORAGE again if it is still missing
                    val readStorage =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.READ_MEDIA_IMAGES
                                ) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                                    90,
                                )
                                false
                            } else {
                                true
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                90,
                            )
                            false
                        } else {
                            true // Permission is granted by default for Android versions below API level 23;
                        }

                    if (readStorage) {
                        // Open the gallery to pick an image
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                // The picked image comes back through onActivityResult with
                                // request code 1, a numbering separate from the permission codes
                                // above.
                                startActivityForResult(intent, 1)

                    }
                } else {
                    Toast.makeText(
                        this,
                        "Please grant read Media or read External Storage permission to add icon",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }


    // Function to handle result from intent
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the gallery pick. Any exception on this path, such as a null data Uri hitting
        // the !! or an image view drawable that is not a BitmapDrawable, ends in the "Failed to
        // add icon" toast rather than a crash.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {

            Log.v("ProjectDetails", "REQUEST_PICK_IMAGE called")
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    try {
                        val imageUri = data.data!!
                        val inputStream = contentResolver.openInputStream(imageUri)
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        val drawable = qrImage?.drawable as BitmapDrawable
                        val myLogo = drawable.bitmap
                        qrImage?.setImageBitmap(myLogo)
                    } catch (e: Exception) {
                        // below line is to handle exception.
                        Log.v("toString", " $e")
                        Toast.makeText(
                            this,
                            "Failed to add icon! ",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                } else {
                    Log.v("ProjectDetails", "data is null")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_result, menu)
        return true

    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * The share and save items follow the same null check and permission gate as the on-screen
     * share and save buttons.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The banner is destroyed before finishing, as onBackPressed also does.
                adView?.destroy()
                finish()
                return true
            }

            R.id.menu_share -> {
                if (barcodeBitmap != null) {
                    if (checkStoragePermission(1)) shareImage()

                } else {
                    Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_save -> {
                if (barcodeBitmap != null) {
                    if (checkStoragePermission(2)) showFileNameDialog(this)
                } else {
                    Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Each resume requests a fresh banner and attaches BarBannerCallback before the daily gate
     * runs. On the same day, a counter above adThreshold (say 6 > 5) destroys the banner,
     * otherwise it resumes. On a new day the counter and date are reset in memory and in
     * preferences alike, so the gate reopens.
     */
    override fun onResume() {
        super.onResume()
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
        adView?.adListener = BarBannerCallback(this)

        val today = dateFormat.format(Date())

        if (lastDate == today) {
            if (adCounter > adThreshold) {
                adView?.destroy()
            } else {
                adView?.resume()
            }
        } else {
            adCounter = 0
            lastDate = today
            settings?.setClickCount(0)
            settings?.setDate(today)
            adView?.resume()
        }
    }

    /**
     * Returns a taller copy with the text centred below the barcode. For a 500×200 barcode the
     * caption band is 28 px (14%), giving a 500×228 result.
     */
    private fun addCaption(bitmap: Bitmap): Bitmap {
        // Height of the caption area added under the barcode
        val captionHeight = (bitmap.height * 0.14).toInt()

        // Create the final bitmap with space for the caption
        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height + captionHeight, Bitmap.Config.ARGB_8888)

        // Here we establish that we have a canvas as if I was gonna draw some shapes
        val canvas = Canvas(resultBitmap)

        // White background
        canvas.drawColor(Color.WHITE)

        // Draw the barcode image at the top, leaving the space below for the caption
        canvas.drawBitmap(bitmap, null, Rect(0, 0, bitmap.width, bitmap.height), null)

        val scale: Float = resources.displayMetrics.density
        val barcodeHeightInPixels = bitmap.height

        // Set up the text paint
        val outputCaption: String = textToEncode.toString()
        val textPaint = Paint()
        textPaint.color = Color.BLACK
        textPaint.typeface = Typeface.DEFAULT // Change typeface as a specified if needed
        // Target glyph height is 9% of the barcode height, 18 px for a 200 px barcode.
        val desiredHeightInMillimeters = (bitmap.height * 0.09).toFloat()
        val desiredHeightInPixels = desiredHeightInMillimeters

        // The text is measured at a known size and then scaled in proportion. If it measures 100
        // px tall at 135, the size becomes 18 × 135 / 100 = 24.3, since bound height grows roughly
        // linearly with text size.
        textPaint.textSize = 135f // Set a large initial text size
        val textBounds = Rect()
        textPaint.getTextBounds(outputCaption, 0, outputCaption.length, textBounds)
        val desiredTextSize = desiredHeightInPixels * 135f / textBounds.height()
        textPaint.textSize = desiredTextSize.toFloat()


        // Measure the text
        textPaint.getTextBounds(outputCaption, 0, outputCaption.length, textBounds)

        // Centre the text horizontally in the caption area
        val textBounds1 = Rect()
        textPaint.getTextBounds(outputCaption, 0, outputCaption.length, textBounds1)

        // Get the height of the text
        val textHeight = textBounds1.height()
        // Integer maths centres the text on both axes. With a 500 px canvas and 200 px of text, x
        // = 250 − 100 = 150. With an 18 px text height, the baseline is y = 200 + 14 + 9 = 223,
        // inside the 28 px band.
        val xPosition = (canvas.width / 2 - textBounds1.width() / 2).toFloat()
        val yPosition = (bitmap.height + captionHeight / 2+ textHeight / 2).toFloat()

        canvas.drawText(outputCaption, xPosition, yPosition, textPaint)

        return resultBitmap


    }

    // if we pass true as showText, it'll place text under barcode if false, don't show it
    private var showText = true

    /**
     * Maps the type code to a ZXing format and a display label, with unknown or null codes falling
     * back to Data Matrix. It encodes at the current width and height, converts the matrix to
     * black and white pixels, and shows the result. Content a format rejects, such as letters for
     * EAN-13, throws; the catch then shows a red "invalid content!" label and leaves barcodeBitmap
     * at its previous value.
     */
    private fun generateCode() {
        try {
            val myBarcodeFormat = when (barcodeType) {
                "1" -> BarcodeFormat.DATA_MATRIX
                "2" -> BarcodeFormat.AZTEC
                "3" -> BarcodeFormat.PDF_417
                "4" -> BarcodeFormat.CODE_39
                "5" -> BarcodeFormat.CODE_93
                "6" -> BarcodeFormat.CODE_128
                "7" -> BarcodeFormat.CODABAR
                "8" -> BarcodeFormat.ITF
                "9" -> BarcodeFormat.UPC_A
                "10" -> BarcodeFormat.UPC_E
                "11" -> BarcodeFormat.EAN_8
                "12" -> BarcodeFormat.EAN_13
                else -> BarcodeFormat.DATA_MATRIX
            }
            val qrString = when (barcodeType) {
                "1" -> "DATA_MATRIX"
                "2" -> "AZTEC"
                "3" -> "PDF_417"
                "4" -> "CODE_39"
                "5" -> "CODE_93"
                "6" -> "CODE_128"
                "7" -> "CODABAR"
                "8" -> "ITF"
                "9" -> "UPC_A"
                "10" -> "UPC_E"
                "11" -> "EAN_8"
                "12" -> "EAN_13"
                else -> "DATA_MATRIX"
            }

            val encoder = MultiFormatWriter()
            // The requested size is only a hint, so the loop below reads the matrix's real width
            // and height instead of assuming width and height.
            val matrix: BitMatrix =
                encoder.encode(textToEncode, myBarcodeFormat, width, height, null)
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                // Pixels are stored row by row, so cell (x, y) sits at index y × w + x.
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            barcodeBitmap = bitmap

            typeLabel?.text = qrString

            // Without the image view, the bitmap is still stored and the method stops here.
            val imageView = qrImage ?: return
            // Only the displayed copy gets the caption; barcodeBitmap stays bare.
            val displayBitmap = if (showText) addCaption(barcodeBitmap!!) else barcodeBitmap!!
            imageView.setImageBitmap(displayBitmap)

        } catch (e: Exception) {
            e.printStackTrace()
            typeLabel?.text = "invalid content!"
            typeLabel?.setTextColor(Color.parseColor("#FF0000"))
        }
    }

    private fun updateSizeLabels() {
        widthLabel?.text = "width : $width"
        heightLabel?.text = "height : $height"

    }


    /**
     * Takes the displayed bitmap (caption included when shown) and rescales it to width × height,
     * so a 500×228 captioned image is squeezed back to 500×200. It writes the result to a private
     * app directory, reads it back, writes it to the cache and shares it through FileProvider. An
     * IOException on the first write returns silently; a FileNotFoundException on the second skips
     * the share.
     */
    private fun shareImage() {

        val drawable = qrImage?.drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)

        val wrapper = ContextWrapper(this)
        var file = wrapper.getDir("images", Context.MODE_PRIVATE)
        file = File(file, "image.png")

        try {
            val stream: OutputStream = FileOutputStream(file)
            scaledBitmap.compress(
                Bitmap.CompressFormat.PNG,
                100, stream
            )
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        //Uri rendered from file
        val imgUri = Uri.parse(file.absolutePath)
        val stream = FileInputStream(imgUri.path!!)
        val bitmap_ = BitmapFactory.decodeStream(stream)
        stream.close()

        try {
            val outputFileName = "$cacheDir/QR Code.png"
            val file_ = File(outputFileName)
            val outStream = FileOutputStream(file_)
            outStream.use { bitmap_.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The "$packageName.provider" authority must be declared in the manifest with a path
            // covering cacheDir, or this call throws.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                file_
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "image/*"
            }
            startActivity(Intent.createChooser(shareIntent, "Share Image"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Each call returns a new set, so callers can add their own path and name keys. DATE_ADDED is
     * in seconds and DATE_TAKEN in milliseconds, the units MediaStore expects for each.
     */
    private fun createImageValues(): ContentValues {
        return ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
    }

    /**
     * Runs ResourceReleaser.release and drops the banner, then finishes directly without calling
     * super.
     */
    override fun onBackPressed() {
        ResourceReleaser.release()
        adView?.destroy()
        finish()
    }

    /**
     * Returns true when the permission for this SDK level is already held: READ_MEDIA_IMAGES from
     * Android 13, WRITE_EXTERNAL_STORAGE from API 23 to 32, and nothing below 23. Otherwise it
     * issues the request and returns false, and the action resumes in onRequestPermissionsResult
     * under the same code. For example, code 2 on API 30 without the grant leads to a request,
     * then a grant, then showFileNameDialog.
     */
    private fun checkStoragePermission(requestCode: Int): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_MEDIA_IMAGES,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestCode,
                )
                return false
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode,
                )
                return false
            }
        }
        return true
    }

    /**
     * The dialog cannot be cancelled by touch or Back, so only its two buttons close it. The name
     * field is pre-filled with the last name used, or with the current time in milliseconds when
     * none has been entered.
     */
    private fun showFileNameDialog(context: Context) {
        var dialog: AlertDialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle("File Name")
        val layout: View = layoutInflater.inflate(R.layout.filename_layout, null)
        val fileNameEditText: EditText = layout.findViewById(R.id.et_file_name)
        // Null listeners here just create the buttons; real handlers are attached after show, so
        // an invalid name can keep the dialog open instead of the default auto-dismiss.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNeutralButton(android.R.string.cancel, null)
        builder.setView(layout)
        builder.setCancelable(false)
        dialog = builder.create()
        val current = System.currentTimeMillis()
        val fileName = current.toString()
        fileNameEditText.setText(if (this.fileName != "") this.fileName else fileName)
        dialog.setOnShowListener(DialogInterface.OnShowListener {
            bindDialogButtons(dialog, fileNameEditText, this, context, it)
        })

        dialog.show()


    }

    /**
     * Handlers kept outside the instance, so each one takes the activity explicitly as bar.
     */
    companion object {
        private fun onTextToggled(bar: ResultCreateBAR, s: CompoundButton, v: Boolean) {
            bar.showText = v
            bar.generateCode()
        }

        private fun onShareClicked(bar: ResultCreateBAR, v: View) {
            if (bar.barcodeBitmap != null) {
                if (bar.checkStoragePermission(1)) bar.shareImage()
            } else {
                Toast.makeText(bar, "No image", Toast.LENGTH_LONG).show()
            }
        }

        private fun onSaveClicked(bar: ResultCreateBAR, v: View) {
            if (bar.barcodeBitmap != null) {
                if (bar.checkStoragePermission(2)) bar.showFileNameDialog(bar)
            } else {
                Toast.makeText(bar, "No image", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Runs from the show listener, because getButton returns the buttons only once the dialog
         * has been shown.
         */
        private fun bindDialogButtons(
            dialog: AlertDialog,
            fileNameEditText: EditText,
            bar: ResultCreateBAR,
            context: Context,
            di: DialogInterface,
        ) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener { saveFromDialog(fileNameEditText, bar, context, dialog, it) }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener { dismissDialog(dialog, it) }
        }

        private fun dismissDialog(dialog: AlertDialog, v: View) {
            dialog.dismiss()
        }

        /**
         * A blank name sets an error on the field and leaves the dialog open. Otherwise the
         * displayed bitmap is rescaled to width × height and saved as PNG, through MediaStore on
         * Android Q and later or as a direct file below Q. Each save then raises and persists
         * saveCount, and from the third save onward an interstitial is shown if one is cached, or
         * else a load starts for the next save.
         */
        private fun saveFromDialog(
            fileNameEditText: EditText,
            bar: ResultCreateBAR,
            context: Context,
            dialog: AlertDialog,
            v: View,
        ) {
            var isAllOk = true
            val s: Editable = fileNameEditText.text
            bar.fileName = s.toString()
            if (s.isBlank() || bar.fileName == "") {
                isAllOk = false
                fileNameEditText.error = "File name must be fiil"
            }
            if (isAllOk) {
                val fn = bar.fileName
                val drawable = bar.qrImage?.drawable as BitmapDrawable
                val bitmap = drawable.bitmap
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bar.width, bar.height, false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val fileNamesd = "$fn.png"
                    val newFile = "Pictures/${bar.folderName}"
                    val values: ContentValues = bar.createImageValues()
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, newFile)
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileNamesd)
                    // The entry stays pending, hidden from other apps, until the bytes are
                    // written; the update below clears the flag to publish it.
                    values.put(MediaStore.Images.Media.IS_PENDING, true)
                    val uri = context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values,
                    )
                    if (uri != null) {
                        val outputStream = context.contentResolver.openOutputStream(uri)
                        if (outputStream != null) {
                            try {
                                check(scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
                                outputStream.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // A failed write removes the half-made MediaStore row and returns,
                                // leaving the dialog open.
                                context.contentResolver.delete(uri, null, null)
                                Toast.makeText(bar, "Failed to save", Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                        values.put(MediaStore.Images.Media.IS_PENDING, false)
                        context.contentResolver.update(uri, values, null, null)
                        Toast.makeText(bar, "Saved in the Gallery", Toast.LENGTH_LONG).show()
                        bar.saveCount += 1
                        bar.settings?.setSaveImageCount(bar.saveCount)
                    }
                } else {
                    // Below Android Q the target folder may not exist yet, so create it
                    val dir = File(Environment.getExternalStorageDirectory().toString() + File.separator + bar.folderName)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val imgFile = File(dir, "$fn.png")
                    try {
                        val fos = FileOutputStream(imgFile)
                        check(scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                        fos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(bar, "Failed to save", Toast.LENGTH_LONG).show()
                        return
                    }
                    val values = bar.createImageValues()
                    // Below Q, the file already on disk is registered by its absolute path so the
                    // gallery indexes it.
                    values.put(MediaStore.Images.Media.DATA, imgFile.absolutePath)
                    context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values,
                    )
                    Toast.makeText(bar, "Saved in the Gallery", Toast.LENGTH_LONG).show()
                    bar.saveCount += 1
                    bar.settings?.setSaveImageCount(bar.saveCount)
                }
                // saveCount is persisted, so this counts saves across sessions: the jump from 2 to
                // 3 is the first that shows an ad.
                if (bar.saveCount > 2) {
                    val ad = bar.interstitialAd
                    if (ad != null) {
                        ad.fullScreenContentCallback = BarInterstitialCallback(bar)
                        ad.show(bar)
                    } else {
                        bar.loadInterstitialAd()
                    }
                }
            }
            // Failure paths return before this line, so the dialog closes only after a valid name.
            if (isAllOk) dialog.dismiss()
        }

    }

}
