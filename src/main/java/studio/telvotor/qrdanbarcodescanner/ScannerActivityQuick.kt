/*
 * An Android activity that keeps decoding QR and CODE_39 codes through a DecoratedBarcodeView and
 * shows each new result as its format and text. It also shows the frame image with the detected
 * points drawn on it, and it can play a sound and vibrate. onCreate wires the views, limits the
 * formats, starts continuous decoding through switchCamera and loads the sound. onResume loads a
 * banner ad and either applies or resets a daily counter kept in AdPreferences. ScanResultCallback
 * skips any text equal to lastResult. A ClearResultTask blanks lastResult after 1200 ms, so the
 * same code is reported again once that delay has passed.
 */
package studio.telvotor.qrdanbarcodescanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdView
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import com.google.android.gms.ads.AdRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import app.qr.ui.AdPreferences
import app.qr.ui.ScannerQuickTracker

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The torch callbacks are empty; the torch state is kept in flashOn and changed only from onClick.
 */
internal class ScannerActivityQuick : Activity(), DecoratedBarcodeView.TorchListener, View.OnClickListener {
    private var barcodeView: DecoratedBarcodeView? = null
    /**
     * Holds the text of the last reported scan. barcodeResult compares against it to drop repeats,
     * and ClearResultTask writes it from outside the class.
     */
    var lastResult: String? = null
    private var resultText: TextView? = null
    private var flashButton : ImageView? = null
    private var cameraButton : ImageView? = null
    private var backButton : ImageView? = null
    /**
     * Starts false, so onCreate always turns the torch off and shows the flash-on icon.
     */
    private var flashOn = false
    private var soundPool: SoundPool? = null
    private var soundId: Int? = null
    var currentVolume: Float? = null
    var maxVolume: Float? = null
    /**
     * The music stream's current volume divided by its maximum, taken once in onCreate; for
     * example 6 of 15 gives 0.4, which is used for both channels in play.
     */
    var volumeRatio: Float? = null
    var audioManager: AudioManager? = null
    @JvmField var preferences: AdPreferences? = null

    @JvmField var adView: AdView? = null
    private val scanCallback = ScanResultCallback()
    /**
     * Loaded from the stored click count in onCreate, compared with adScanInterval in onResume,
     * and set to 0 when the day changes.
     */
    @JvmField var scanCount = 0
    /**
     * With a count from 0 through 5 the banner is resumed; from 6 upward it is destroyed.
     */
    @JvmField var adScanInterval = 5

    override fun onTorchOff() {

    }
    /**
     * The stored day as a yyyyMMdd string; onResume compares it with today's day to decide whether
     * the counter carries over.
     */
    @JvmField var dateKey = ""
    @JvmField var dateFormat : SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

    var sdf2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    var sdf3 = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())

    val catmap = LinkedHashMap<String, String>()

    override fun onTorchOn() {

    }
    private fun onSoundLoaded(soundPool: SoundPool, sampleId: Int, status: Int) {

    }
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.continuous_quickscan)

        preferences = AdPreferences(this)

        // Both values are unwrapped with !!, so a null from AdPreferences ends onCreate with a
        // NullPointerException.
        scanCount = preferences!!.getClickCount()!!
        dateKey = preferences!!.date!!

        adView = findViewById(R.id.adView)
        backButton = findViewById<ImageView>(R.id.im_back)
        flashButton = findViewById<ImageView>(R.id.im_flash)
        cameraButton = findViewById<ImageView>(R.id.im_kamera)
        resultText = findViewById(R.id.tv_konten)
        barcodeView = findViewById<View>(R.id.barcode_scanner) as DecoratedBarcodeView

        // Only these two formats reach the decoder; switchCamera saves and restores this factory
        // so the restriction survives re-initialization.
        val formats: List<BarcodeFormat?> = Arrays.asList(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_39
        )
        barcodeView!!.getBarcodeView().setDecoderFactory(DefaultDecoderFactory(formats))
        // switchCamera(0) below writes SCAN_CAMERA_ID 0 into the intent and re-initializes the
        // view from it.
        barcodeView!!.getBarcodeView().getCameraSettings().requestedCameraId = 1

        backButton?.setOnClickListener(this)
        flashButton?.setOnClickListener(this)
        cameraButton?.setOnClickListener(this)

        // Must run after the decoder factory is set, because switchCamera copies the current
        // factory back after initializeFromIntent; it also starts continuous decoding.
        switchCamera(0)

        BeepManager(this)
        barcodeView?.setTorchListener(this)


        val hasFlash: Boolean = getApplicationContext().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

        if (!hasFlash) {
            flashButton?.visibility = View.GONE
        }

        if (flashOn) {
            barcodeView?.setTorchOn()
            flashButton?.setImageResource(R.drawable.ic_flash_off_white_24dp)
        } else {
            barcodeView?.setTorchOff()
            flashButton?.setImageResource(R.drawable.ic_flash_on_white_24dp)
        }

        // The sound is set up only when it is enabled at creation. If it is enabled later,
        // soundPool stays null and the callback skips playback.
        if(preferences?.isSoundEnabled()!!)
        {
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            volumeRatio = currentVolume!! / maxVolume!!
            //Using the SoundPool class to load the sound you want to play in background
            soundPool = SoundPool.Builder().setMaxStreams(10).build()
            soundPool?.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
                onSoundLoaded(
                    soundPool,
                    sampleId,
                    status
                )
            })
            // load returns the sample id used later by play; priority is 1.
            soundId = soundPool?.load(this, R.raw.sound, 1)

        }

    }

    override fun onPause() {
        super.onPause()
        // Pauses both the camera preview and the banner; onResume undoes both.
        barcodeView!!.barcodeView.pause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        barcodeView!!.barcodeView.resume()

        // Every resume requests a fresh ad and attaches a new ScannerQuickTracker as its listener.
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
        adView?.adListener = ScannerQuickTracker(this)

        // On a new day the counter is zeroed in memory and in preferences, the new day is stored,
        // and the banner is resumed whatever the old count was.
        val today = dateFormat.format(Date())
        if(dateKey == today)
        {
            // past the daily scan limit the banner is destroyed instead of resumed
            if (scanCount > adScanInterval) {
                adView?.destroy()
            }
            else {
                adView?.resume()
            }

        }
        else
        {
            dateKey = today
            preferences?.setDate(dateKey)
            scanCount = 0;
            preferences?.setClickCount(0);
            adView?.resume()
        }

    }

    override fun onDestroy() {
        adView?.destroy()
        // Frees the loaded sound; it runs before super.onDestroy.
        soundPool?.release()
        super.onDestroy()
    }

    /**
     * pause and resume take a View so they fit a layout click handler; the view itself is not
     * used.
     */
    fun pause(view: View) {
        barcodeView!!.barcodeView.pause()
    }

    fun resume(view: View) {
        barcodeView!!.barcodeView.resume()
    }




    fun switchFlashlight(view: View) {


    }

    /**
     * Decodes one result with the same callback, so the repeat filter applies here as well.
     */
    fun triggerScan(view: View) {
        barcodeView!!.decodeSingle(scanCallback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets the key first; the activity's default handling runs only if it
        // returns false.
        return barcodeView!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.im_back -> finish()
            // The icon shows what the next press will do: while the torch is on, the flash-off
            // icon is shown.
            R.id.im_flash -> {
                if (!flashOn){
                    barcodeView?.setTorchOn()
                    flashButton?.setImageResource(R.drawable.ic_flash_off_white_24dp)
                }else {
                    barcodeView?.setTorchOff()
                    flashButton?.setImageResource(R.drawable.ic_flash_on_white_24dp)
                }
                flashOn = !flashOn
            }
            R.id.im_kamera -> {
                // This is the same call onPause makes. Both picking a camera and cancelling the
                // dialog call resume(), as onResume does, so every exit from the dialog repeats it.
                barcodeView?.barcodeView?.pause()
                // Holds the dialog labels, kept in the same order as camlist so a picked position
                // matches a camera.
                val list2: ArrayList<CharSequence> = ArrayList<CharSequence>()
                val cm = getSystemService(CAMERA_SERVICE) as CameraManager
                val camlist: MutableList<String> = ArrayList<String>()
                var a = 0
                var i = 0
                // Each pass logs the lens facing. a and i advance once per pass, so the inner id
                // and the id added to camlist are the loop's own id.
                for (id in cm.getCameraIdList()) {
                    val c: CameraCharacteristics =
                        cm.getCameraCharacteristics(id)
                    val id = cm.getCameraIdList().get(a++)
                    Log.d(
                        "jumlah racteris",
                        c[CameraCharacteristics.LENS_FACING].toString() + ""
                    )
                    camlist!!.add(cm.getCameraIdList().get(i++))
                }
                // Labels are picked from the id string alone, not from LENS_FACING: "0" is shown
                // as rear, "1" as front, and any other id as "Camera ID" followed by the id.
                for (id in camlist) {
                    list2.add(
                        if (id == "0") {
                            "Rear Facing"
                        } else if (id == "1") {
                            "Front Facing"
                        } else {
                            "Camera ID $id"
                        }
                    )
                }



                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select Camera")

                // The callback receives the picked position in the list and passes that position
                // to switchCamera as the camera id.
                builder.setItems(
                    list2.toTypedArray(),
                ) { di, i ->
                    switchCamera(i)

                    barcodeView?.barcodeView?.resume()
                }

                builder.setOnCancelListener { di -> barcodeView?.barcodeView?.resume() }
                builder.show()
            }
        }
    }



    /**
     * Writes the extra into the activity's own intent, so it stays there for later calls to
     * getIntent.
     */
    private fun switchCamera(id: Int) {
        val i: Intent = getIntent()
        i.putExtra("SCAN_CAMERA_ID", id)
        // initializeFromIntent also resets the decoder to every format, so the chosen ones are
        // put back.
        val decoderFactory = barcodeView!!.getBarcodeView().getDecoderFactory()
        barcodeView!!.initializeFromIntent(i)
        barcodeView!!.getBarcodeView().setDecoderFactory(decoderFactory)
        // Re-attaches the callback, because initializeFromIntent rebuilds the view's settings.
        barcodeView!!.decodeContinuous(scanCallback)
    }

    /**
     * Divides every coordinate by scaleFactor; with 2, a point at (400, 300) is drawn at (200,
     * 150).
     */
    private fun drawLine(canvas: Canvas, paint: Paint, a: ResultPoint?, b: ResultPoint?, scaleFactor: Int) {
        if (a != null && b != null) {
            canvas.drawLine(a.x / scaleFactor, a.y / scaleFactor, b.x / scaleFactor, b.y / scaleFactor, paint)
        }
    }

    /**
     * Receives decoded results from both decodeContinuous and decodeSingle; it runs the sound,
     * vibration, text and preview updates for each new text.
     */
    inner class ScanResultCallback : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            val resultString: String? = result.text
            // A null text, or one equal to lastResult, is dropped without any feedback.
            if (resultString != null && resultString != lastResult) {
                if(preferences?.isSoundEnabled()!!)
                {
                    if (soundPool != null) {
                        // Arguments are left and right volume, priority 1, loop 0 (played once)
                        // and normal rate 1f.
                        soundPool!!.play(soundId!!, volumeRatio!!, volumeRatio!!, 1, 0, 1f)
                    }
                }

                if(preferences?.isVibrateEnabled()!!)
                {
                    //For devices with API level 26 and above
                    val v : Vibrator = (getSystemService(Context.VIBRATOR_SERVICE)) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Vibrates for 300 ms at the default amplitude on API 26 and above.
                        v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        //deprecated in API 26
                        v.vibrate(300);
                    }
                }

                // Each new result starts its own Timer, and that Timer's thread runs the task once
                // after 1200 ms.
                Timer().schedule(ClearResultTask(this@ScannerActivityQuick, result.text), 1200);

                lastResult = result.text

                // Shows the format name, a newline, then the text; for example "QR_CODE" above the
                // decoded content.
                resultText?.text = "${result.barcodeFormat}\n${result.text}"
                resultText?.movementMethod = ScrollingMovementMethod()
                resultText?.visibility = View.VISIBLE
                val barcodePreview = findViewById<View>(R.id.barcodePreview) as ImageView
                var barcode: Bitmap? = result.bitmap
                val points = result.transformedResultPoints
                // Drawing happens only when both points and a bitmap exist; otherwise the raw
                // bitmap, which may be null, is shown.
                if (points != null && points.isNotEmpty() && barcode != null) {
                    // Drawing needs a mutable ARGB_8888 copy of the same size, with the frame
                    // painted in first.
                    val bmp = Bitmap.createBitmap(
                        barcode.getWidth(),
                        barcode.getHeight(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bmp)
                    canvas.drawBitmap(barcode, 0f, 0f, null)
                    val paint = Paint()
                    paint.color = Color.YELLOW
                    when {
                        // Two points are joined by one 4-pixel yellow line.
                        points.size == 2 -> {
                            paint.strokeWidth = 4.0f
                            drawLine(
                                canvas,
                                paint,
                                points[0],
                                points[1],
                                2
                            )
                        }
                        // For four points of these formats, points 0–1 and 2–3 are joined;
                        // strokeWidth is left at Paint's default.
                        points.size == 4 &&
                                (result.barcodeFormat === BarcodeFormat.UPC_A || result.barcodeFormat === BarcodeFormat.EAN_13) ->
                        // UPC-A and EAN-13: draw two lines
                            {
                            drawLine(
                                canvas,
                                paint,
                                points[0],
                                points[1],
                                2
                            )
                            drawLine(
                                canvas,
                                paint,
                                points[2],
                                points[3],
                                2
                            )
                        }
                        else -> {
                            // Any other count draws each non-null point as a 10-pixel dot.
                            paint.strokeWidth = 10.0f
                            for (point in points) {
                                if (point != null) {
                                    // Coordinates are halved here as in the line branches,
                                    // because the preview bitmap is half the frame's size.
                                    canvas.drawPoint(point.x / 2, point.y / 2, paint)
                                }
                            }
                        }
                    }
                    // Switches the preview to the annotated copy.
                    barcode = bmp
                }
                barcodePreview.setImageBitmap(barcode)
            }

        }

        /**
         * Candidate points during scanning are ignored.
         */
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }

    /**
     * A nested class, not inner, so it reaches the activity only through the reference it is given
     * and compares against the text captured when it was scheduled.
     */
    class ClearResultTask(private val mainActivity: ScannerActivityQuick, private val text: String) : TimerTask() {

        override fun run() {
            // Runs on the Timer's own thread, so the reset is handed to the UI thread, where the
            // scan callback reads it. It writes an empty string rather than null, and leaves a
            // newer result as it is.
            mainActivity.runOnUiThread { if (mainActivity.lastResult == text) mainActivity.lastResult = "" }
        }
    }
}
