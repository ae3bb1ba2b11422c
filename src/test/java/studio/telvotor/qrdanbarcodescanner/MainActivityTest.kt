/*
 * Checks MainActivity's menu wiring. The first seven entries start activities and the last six
 * swap fragments into the container. The scanner entries start only after the camera permission
 * result reports a grant. Both tests read started intents from the activity's shadow queue.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studio.telvotor.qrdanbarcodescanner.ui.gallery.GalleryFragment
import studio.telvotor.qrdanbarcodescanner.ui.home.HomeFragment
import studio.telvotor.qrdanbarcodescanner.ui.send.SendFragment
import studio.telvotor.qrdanbarcodescanner.ui.share.ShareFragment
import studio.telvotor.qrdanbarcodescanner.ui.slideshow.SlideshowFragment
import studio.telvotor.qrdanbarcodescanner.ui.tools.ToolsFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsHomeAndEachMenuEntryOpensItsScreen() {
        // Granting the camera first lets the scanner entries start their screens directly instead
        // of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val (activity, menu) = Launch.main()
        assertEquals("This is home Fragment", activity.findViewById<TextView>(R.id.text_home).text.toString())
        val screens = listOf(ScannerActivity::class.java, ScannerActivityQuick::class.java, SelectTypeQR::class.java,
            SelectTypeBAR::class.java, History::class.java, Bookmark::class.java, About::class.java)
        val pages = listOf(HomeFragment::class.java, GalleryFragment::class.java, SlideshowFragment::class.java,
            ToolsFragment::class.java, ShareFragment::class.java, SendFragment::class.java)
        // The menu must contain exactly these 13 entries, in this order: seven screens, then six
        // fragment pages.
        assertEquals(screens.size + pages.size, menu.size())
        screens.forEachIndexed { i, screen ->
            activity.onOptionsItemSelected(menu.getItem(i))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // Building each started screen checks that it can be created from the intent
            // MainActivity sent.
            Robolectric.buildActivity(screen, started).setup().get()
        }
        pages.forEachIndexed { i, page ->
            activity.onOptionsItemSelected(menu.getItem(screens.size + i))
            // Fragment transactions are committed through the main looper, so it is idled before
            // the container is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(page, activity.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
        }
        // Each screen intent was taken from the queue in the first loop, so an empty queue shows
        // that no fragment entry started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theScannersOpenOnlyOnceTheCameraIsGranted() {
        // Entry 0 (ScannerActivity) is denied the camera and entry 1 (ScannerActivityQuick) is
        // granted it, each on a fresh MainActivity.
        for ((entry, granted) in listOf(0 to false, 1 to true)) {
            val (activity, menu) = Launch.main()
            activity.onOptionsItemSelected(menu.getItem(entry))
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // The permission request is recorded as a started intent. Taking it here keeps it from
            // being mistaken for a scanner start.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
            // The grant is recorded before the result arrives, in case the activity checks the
            // permission again when it handles the callback.
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            if (granted) assertEquals(ScannerActivityQuick::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            // A denial starts nothing, and a grant starts exactly one scanner.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
