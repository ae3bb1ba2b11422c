/*
 * Opens each scanner through Launch.open by its entry name on a fake device with camera
 * permission, a flash and three cameras, then drives the journeyapps DecoratedBarcodeView with
 * NV21 frames from Frames.nv21. startPreview gives the preview a surface and waits until the
 * library has opened an android.hardware.Camera and registered a preview callback; feed pushes
 * frames through that callback and collects the screens they open. Camera and decoding work run
 * off the main thread, so checks go through waitFor, which idles the main looper until a condition
 * holds or five seconds pass.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The scanners as MainActivity opens them, fed camera frames that hold codes made with ZXing. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Runs before every test: camera permission, a flash feature that
        // withoutAFlashTheFlashButtonIsGone turns off again, and cameras 0 to 2 registered with
        // both the old Camera shadow and the camera2 manager.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val cameras = shadowOf(app.getSystemService(android.hardware.camera2.CameraManager::class.java))
        for (id in 0..2) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo())
            cameras.addCamera(id.toString(), ShadowCameraCharacteristics.newCameraCharacteristics())
        }
    }

    private fun open(entry: String): Activity = Launch.open(entry)

    private fun scannerOf(activity: Activity) = activity.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)

    /**
     * Polls for up to five seconds, idling the main looper each round so posted results are
     * delivered and sleeping 10 ms so background threads can progress; a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Gives the preview its surface, as the window would, and returns the camera once it asks for frames. */
    private fun startPreview(activity: Activity): Camera {
        val preview = scannerOf(activity).barcodeView
        // The preview's TextureView child gets no surface under Robolectric, so one is set and its
        // listener is told directly.
        val texture = (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<TextureView>().first()
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        var camera: Camera? = null
        waitFor {
            // The Camera is private to the library's camera manager and is reached by reflection;
            // it counts as ready only once the camera shadow holds a preview callback, since
            // frames fed earlier would have nowhere to go.
            camera = preview.cameraInstance?.let { instance ->
                val manager = instance.javaClass.getDeclaredMethod("getCameraManager").apply { isAccessible = true }.invoke(instance)
                manager.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(manager) as Camera?
            }
            camera?.let { field<Any?>(Shadow.extract(it), "previewCallback") } != null
        }
        return camera!!
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there,
     * not inherited.
     */
    private fun <T> field(owner: Any, name: String): T {
        @Suppress("UNCHECKED_CAST")
        return owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
    }

    /** Hands the preview the frames, then a marker frame; returns the screens the frames opened before the marker. */
    private fun feed(activity: Activity, camera: Camera, vararg frames: ByteArray, marker: String = "marker ${System.nanoTime()}"): List<Intent> {
        for (frame in frames) shadowOf(camera).invokePreviewCallback(frame)
        // The marker's default text is unique, so a repeat filter cannot drop it; its screen
        // appearing is taken as the sign that the frames before it were handled.
        shadowOf(camera).invokePreviewCallback(Frames.nv21(marker))
        val opened = mutableListOf<Intent>()
        waitFor {
            // The shadow hands out the newest start first.
            opened += generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
            opened.lastOrNull()?.getStringExtra("textresult") == marker
        }
        // The marker's own screen is dropped; a frame with no readable code adds nothing.
        return opened.dropLast(1)
    }

    @Test
    fun scanOpensTheResultWithTheCodeSoundAndVibration() {
        val activity = open("Scan")
        val camera = startPreview(activity)
        val opened = feed(activity, camera, Frames.nv21("https://example.org/scan"))
        val intent = opened.single()
        assertEquals(ResultScan::class.java.name, intent.component!!.className)
        assertEquals("https://example.org/scan", intent.getStringExtra("textresult"))
        // The fromat extra names the ZXing format of the decoded code.
        assertEquals("QR_CODE", intent.getStringExtra("fromat"))
        assertEquals("0", intent.getStringExtra("history"))
        assertEquals("0", intent.getStringExtra("bookmark"))
        assertEquals("", intent.getStringExtra("catatan"))
        // Robolectric draws no pixels for YuvImage, so the frame's PNG is checked as a PNG only.
        val png = intent.getByteArrayExtra("imgstr")!!
        // The first four bytes must open the PNG signature: 0x89, then "PNG".
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
        // Sound and vibration are read from Robolectric's shadows: the sound resource played
        // through the activity's soundPool and a 300 ms vibration.
        assertTrue(shadowOf(field<SoundPool>(activity, "soundPool")).wasResourcePlayed(R.raw.sound))
        assertEquals(300, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun onlyQrAndCode39AreReadAndNothingOpensForAFrameWithoutAKnownCode() {
        val activity = open("Scan")
        val camera = startPreview(activity)
        // A frame with no code and a CODE_128 frame open nothing; only the CODE_39 frame does, and
        // its fromat is CODE_39.
        val opened = feed(activity, camera, Frames.nv21(null), Frames.nv21("CODE128", BarcodeFormat.CODE_128),
            Frames.nv21("CODE39", BarcodeFormat.CODE_39))
        assertEquals(listOf("CODE39"), opened.map { it.getStringExtra("textresult") })
        assertEquals("CODE_39", opened.single().getStringExtra("fromat"))
    }

    @Test
    fun theSameTextOpensAgainOnlyAfterTheRepeatWindow() {
        val activity = open("Scan")
        val camera = startPreview(activity)
        val frame = Frames.nv21("repeat me")
        // The same frame twice, then "last" as the marker: only one "repeat me" opens, so a repeat
        // seen within milliseconds is dropped.
        assertEquals(listOf("repeat me"), feed(activity, camera, frame, frame, marker = "last").map { it.getStringExtra("textresult") })
        Thread.sleep(1300)
        // After 1300 ms, "last", the previous marker's text, opens again, so the repeat window is
        // shorter than that.
        assertEquals(listOf("last"), feed(activity, camera, Frames.nv21("last")).map { it.getStringExtra("textresult") })
    }

    @Test
    fun theSoundAndVibrationSettingsAreObeyed() {
        // Both settings are off before the scanner opens; the scan still opens its screen, but no
        // SoundPool is created and nothing vibrates.
        app.getSharedPreferences("Sesi", Context.MODE_PRIVATE).edit().putBoolean("sound", false).putBoolean("vibrate", false).commit()
        val activity = open("Scan")
        val camera = startPreview(activity)
        assertEquals(1, feed(activity, camera, Frames.nv21("quiet")).size)
        assertNull(field<SoundPool?>(activity, "soundPool"))
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun flashButtonTurnsTheTorchOnAndOffAndItsIconFollows() = forBothScanners { activity ->
        val camera = startPreview(activity)
        // Torch and off are declared as supported once the camera exists.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        val flash = activity.findViewById<ImageView>(R.id.im_flash)
        // The icon shows flash_on while the torch is off and flips as soon as it is clicked, while
        // the camera's flash mode changes later off the main thread, hence waitFor.
        assertEquals(R.drawable.ic_flash_on_white_24dp, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_off_white_24dp, shadowOf(flash.drawable).createdFromResId)
        waitFor { camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_TORCH }
        flash.performClick()
        assertEquals(R.drawable.ic_flash_on_white_24dp, shadowOf(flash.drawable).createdFromResId)
        waitFor { camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF }
    }

    @Test
    fun withoutAFlashTheFlashButtonIsGone() {
        // Turned off before either scanner opens, overriding the device setup.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        forBothScanners { assertEquals(View.GONE, it.findViewById<View>(R.id.im_flash).visibility) }
    }

    @Test
    fun cameraButtonListsTheCamerasAndSwitchesToThePickedOne() = forBothScanners { activity ->
        startPreview(activity)
        activity.findViewById<View>(R.id.im_kamera).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // One label per registered camera, ids 0 to 2; while the list is up, the scanner holds no
        // camera.
        assertEquals(listOf("Rear Facing", "Front Facing", "Camera ID 2"), shadowOf(dialog).items.map { it.toString() })
        assertNull(scannerOf(activity).barcodeView.cameraInstance)
        // Picking the second entry asks for camera 1, which is opened later off the main thread.
        shadowOf(dialog).clickOnItem(1)
        assertEquals(1, scannerOf(activity).barcodeView.cameraSettings.requestedCameraId)
        assertNotNull(scannerOf(activity).barcodeView.cameraInstance)
        waitFor { ShadowCamera.getLastOpenedCameraId() == 1 }
    }

    @Test
    fun cancellingTheCameraChoiceResumesTheScanner() = forBothScanners { activity ->
        startPreview(activity)
        activity.findViewById<View>(R.id.im_kamera).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // Cancelling keeps camera 0 and starts the scanner again once the looper has run the
        // cancel handling.
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, scannerOf(activity).barcodeView.cameraSettings.requestedCameraId)
        assertNotNull(scannerOf(activity).barcodeView.cameraInstance)
    }

    @Test
    fun quickScanShowsTheCodeAndItsFrameOnTheSameScreen() {
        val activity = open("Quick scan")
        val camera = startPreview(activity)
        shadowOf(camera).invokePreviewCallback(Frames.nv21("quick text"))
        val content = activity.findViewById<TextView>(R.id.tv_konten)
        waitFor { content.visibility == View.VISIBLE }
        // Quick scan shows the format and the text on two lines and the frame as a bitmap on the
        // same screen, opening nothing.
        assertEquals("QR_CODE\nquick text", content.text.toString())
        assertNotNull((activity.findViewById<ImageView>(R.id.barcodePreview).drawable as BitmapDrawable).bitmap)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun forBothScanners(check: (Activity) -> Unit) {
        // Each entry gets a fresh activity within one test, so both see the same device and
        // preferences.
        for (entry in listOf("Scan", "Quick scan")) check(open(entry))
    }

    @Test
    fun backClosesTheScanners() = forBothScanners { activity ->
        activity.findViewById<View>(R.id.im_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
