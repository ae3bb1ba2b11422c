/*
 * A camera screen that keeps decoding QR and Code 39 barcodes, and for each new text can play a
 * sound and vibrate, then opens ResultScan with the text, the format and a PNG of the frame.
 * ScanResultHandler receives every decode. lastText blocks repeats of the same text until a timer
 * task clears it on the UI thread 1200 ms later. onCreate sets the decoder formats before
 * switchCamera starts continuous decoding, and switchCamera keeps those formats when it
 * re-initializes the view. onResume loads the banner ad, then checks the stored daily count: on a
 * new day it resets the count, and on the same day it destroys the ad once the count is above
 * maxScanCount.
 */
package studio.telvotor.qrdanbarcodescanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import com.google.zxing.client.android.BeepManager

import app.qr.ui.AdPreferences
import app.qr.ui.ScannerActivityTracker

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class ScannerActivity : Activity(), DecoratedBarcodeView.TorchListener, View.OnClickListener {
    private lateinit var barcodeView: DecoratedBarcodeView
    /**
     * Text of the last accepted scan. A callback with the same text is ignored until
     * ResetLastTextTask sets this to "".
     */
    private var lastText: String? = null
    private var contentText: TextView? = null
    private var flashButton: ImageView? = null
    private var cameraButton: ImageView? = null
    private var backButton: ImageView? = null
    /**
     * Changed only by the flash button. The torch listener callbacks below are empty, so changes
     * made elsewhere do not reach this field.
     */
    private var flashOn = false
    private var soundPool: SoundPool? = null
    private var soundId: Int? = null
    /**
     * volumeRatio is the current music volume divided by the maximum. For example, 6 of 15 gives
     * 0.4, which is used for both channels of the beep.
     */
    private var startVolume = 0f
    private var maxVolume = 0f
    private var volumeRatio = 0f
    private var audioManager: AudioManager? = null
    lateinit var settings: AdPreferences
    @JvmField var adView: AdView? = null
    /**
     * Read from settings.clickCount. On the same day, once it is greater than maxScanCount,
     * onResume destroys the banner.
     */
    @JvmField var scanCount = 0
    @JvmField val maxScanCount = 5
    /**
     * Day, in yyyyMMdd form, that scanCount belongs to.
     */
    @JvmField var currentDate: String = ""
    @JvmField val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val dateFormatForDisplaying = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val displayDateTimeFormat = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())
    private val resultHandler: ScanResultHandler =
        ScanResultHandler()
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.im_back -> finish()
            R.id.im_kamera -> {
                // Decoding pauses while the dialog is open. Both choosing an item and cancelling
                // resume it.
                barcodeView.barcodeView.pause()
                val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
                val ids: MutableList<String> = mutableListOf()
                // Ids keep the order of cameraIdList, so the dialog position matches the list
                // index.
                for (id in cameraManager.cameraIdList) {
                    ids.add(id)
                }
                val cameraOptions: MutableList<String> = mutableListOf()
                for (id in ids) {
                    cameraOptions.add(
                        when (id) {
                            "0" -> "Rear Facing"
                            "1" -> "Front Facing"
                            else -> "Camera ID $id"
                        }
                    )
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select Camera")
                // which is the position of the chosen entry. For example, the third entry passes 2
                // as the camera index.
                builder.setItems(cameraOptions.toTypedArray()) { _, which ->
                    switchCamera(which)
                    barcodeView.barcodeView.resume()
                }
                builder.setOnCancelListener {
                    barcodeView.barcodeView.resume()
                }
                builder.show()
            }

            R.id.im_flash -> {
                if (!flashOn) {
                    barcodeView.setTorchOn()
                    flashButton?.setImageResource(R.drawable.ic_flash_off_white_24dp)
                } else {
                    barcodeView.setTorchOff()
                    flashButton?.setImageResource(R.drawable.ic_flash_on_white_24dp)
                }
                // Flipped only after the torch and icon are set, so the icon always shows the
                // opposite action.
                flashOn = !flashOn
            }
        }
    }

    /**
     * Stores the index on the activity's intent as SCAN_CAMERA_ID, re-initializes the scanner from
     * that intent, restores the decoder factory and restarts continuous decoding with the shared
     * handler.
     */
    private fun switchCamera(cameraId: Int) {
        // This is the activity's own intent, so the extra stays on it for later calls.
        val intent = intent
        intent.putExtra("SCAN_CAMERA_ID", cameraId)
        // initializeFromIntent also resets the decoder to every format, so the chosen ones are
        // put back.
        val decoderFactory = barcodeView.barcodeView.decoderFactory
        barcodeView.initializeFromIntent(intent)
        barcodeView.barcodeView.decoderFactory = decoderFactory
        this.barcodeView.decodeContinuous(resultHandler)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.continuous_scan)
        settings = AdPreferences(this)
        scanCount = settings.clickCount
        currentDate = settings.date
        adView = findViewById(R.id.adView)
        backButton = findViewById(R.id.im_back)
        flashButton = findViewById(R.id.im_flash)
        cameraButton = findViewById(R.id.im_kamera)
        contentText = findViewById(R.id.tv_konten)
        barcodeView = findViewById(R.id.barcode_scanner)
        // Only these two formats are decoded. switchCamera depends on this factory already being
        // set.
        val formats: Collection<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39)
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        // switchCamera(0) below re-initializes from the intent with SCAN_CAMERA_ID 0 after this is
        // set.
        barcodeView.barcodeView.cameraSettings.requestedCameraId = 1
        backButton?.setOnClickListener(this)
        flashButton?.setOnClickListener(this)
        cameraButton?.setOnClickListener(this)
        // Starts continuous decoding. It must run after the decoder factory is set, because
        // switchCamera copies that factory across the re-initialization.
        switchCamera(0)
        BeepManager(this)
        barcodeView.setTorchListener(this)
        // Devices without a flash lose the flash button.
        if (!applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton?.visibility = View.GONE
        }
        // flashOn is false at creation, so this turns the torch off and shows the flash-on icon.
        if (flashOn) {
            barcodeView.setTorchOn()
            flashButton?.setImageResource(R.drawable.ic_flash_off_white_24dp)
        } else {
            barcodeView.setTorchOff()
            flashButton?.setImageResource(R.drawable.ic_flash_on_white_24dp)
        }
        // The sound pool is built only if sound is enabled at creation. If it is enabled later,
        // soundPool stays null and no beep plays.
        if (settings.isSoundEnabled) {
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            startVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            volumeRatio = startVolume / maxVolume

            soundPool = SoundPool.Builder().setMaxStreams(10).build()
            soundPool?.setOnLoadCompleteListener { _, _, _ -> }

            soundId = soundPool?.load(this, R.raw.sound, 1)
        }
    }

    public override fun onPause() {
        super.onPause()
        barcodeView.barcodeView.pause()
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        barcodeView.barcodeView.resume()
        // A new ad is requested on every resume, before the daily check.
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
        adView?.adListener = ScannerActivityTracker(this)
        // Check if date is changed
        val today = dateFormat.format(Date())
        // On the same day, a count of 6 or more destroys the ad and skips adView.resume. On a new
        // day, the count and the date are reset both in memory and in settings.
        if (currentDate == today) {
            if (scanCount > maxScanCount) {
                adView?.destroy()
                return
            }
        } else {
            scanCount = 0
            currentDate = today
            settings.clickCount = 0
            settings.date = currentDate
        }
        adView?.resume()
    }

    /**
     * Only pauses decoding. The View parameter is not used.
     */
    fun pause(view: View) {
        barcodeView.barcodeView.pause()
    }

    fun resume(view: View) {
        barcodeView.barcodeView.resume()
    }

    override fun onTorchOn() {}
    override fun onTorchOff() {}
    public override fun onDestroy() {
        // Frees the ad and the sound pool before the activity is torn down.
        adView?.destroy()
        soundPool?.release()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets each key first, and the activity handles it only if the view does
        // not.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    fun switchFlashlight(view: View) {}

    /**
     * Decodes a single result with the same handler used for continuous scanning.
     */
    fun triggerScan(view: View) {
        barcodeView.decodeSingle(resultHandler)
    }

    private inner class ScanResultHandler : BarcodeCallback {
        override fun barcodeResult(rawResult: BarcodeResult) {
            var resultString = rawResult.text
            // Null text and a repeat of lastText are both ignored. A repeat counts only within
            // 1200 ms of the first accepted scan.
            if (resultString != null && resultString != lastText) {
                if (settings.isSoundEnabled) {
                    soundPool?.play(soundId!!, volumeRatio, volumeRatio, 1, 0, 1f)
                }

                if (settings.isVibrateEnabled) {
                    val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                    // API 26 and above use a 300 ms one-shot VibrationEffect. Older versions use
                    // the duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createOneShot(
                                300,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } else {
                        vibrator.vibrate(300)
                    }
                }
                lastText = rawResult.text
                // Each accepted scan starts a new Timer. The task keeps this text so it can clear
                // only this text.
                val resetLastTextTask = ResetLastTextTask(this@ScannerActivity, rawResult.text)
                val timer = Timer()
                timer.schedule(resetLastTextTask, 1200L)
                val imageView = findViewById<View>(R.id.barcodePreview) as ImageView
                // The text, format, two "0" flags, an empty note and the image bytes are passed as
                // extras to ResultScan.
                val intent = Intent(baseContext, ResultScan::class.java)
                intent.putExtra("textresult", rawResult.text)
                intent.putExtra("fromat", rawResult.barcodeFormat.toString())
                intent.putExtra("history", "0")
                intent.putExtra("bookmark", "0")
                intent.putExtra("catatan", "")
                val mBitmap = rawResult.bitmap
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 has no effect. The whole frame is sent
                // as a byte array.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val b = baos.toByteArray()
                intent.putExtra("imgstr",b)
                startActivity(intent)
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}

        /**
         * Runs once, 1200 ms after its scan is accepted.
         */
        private inner class ResetLastTextTask(private val activity: ScannerActivity, private val text: String) : TimerTask() {
            // Runs on the Timer's thread, so the reset is handed to the UI thread, where the scan
            // callback reads lastText. A newer text is left as it is.
            override fun run() {
                activity.runOnUiThread { if (activity.lastText == text) activity.lastText = "" }
            }
        }
    }
}
