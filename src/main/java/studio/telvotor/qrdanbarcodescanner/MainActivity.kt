/*
 * Builds the options menu from ENTRIES and routes each pick by the target's class. Fragments
 * replace the page in R.id.container, the two scanners start only once CAMERA is granted, and
 * anything else starts as an activity. pendingScanner carries the chosen scanner across the
 * permission dialog, and onRequestPermissionsResult starts it when the grant arrives.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import studio.telvotor.qrdanbarcodescanner.ui.gallery.GalleryFragment
import studio.telvotor.qrdanbarcodescanner.ui.home.HomeFragment
import studio.telvotor.qrdanbarcodescanner.ui.send.SendFragment
import studio.telvotor.qrdanbarcodescanner.ui.share.ShareFragment
import studio.telvotor.qrdanbarcodescanner.ui.slideshow.SlideshowFragment
import studio.telvotor.qrdanbarcodescanner.ui.tools.ToolsFragment

/**
 * The launcher: shows the home page, and its options menu opens every screen of the app. The
 * drawer pages are shown in this screen's container; the scanners open once the camera may be used.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set only while a camera request is out; null means no scanner is waiting for a permission
     * result.
     */
    private var pendingScanner: Class<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager puts back the shown page by itself; adding
        // HomeFragment again would replace whatever page the user had open.
        if (savedInstanceState == null) {
            showPage(HomeFragment())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The index serves as both item id and order. For example, "History" gets id 4 and sorts
        // fifth, which lets onOptionsItemSelected look the entry up by id.
        ENTRIES.forEachIndexed { id, entry -> menu.add(Menu.NONE, id, id, entry.first) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids outside ENTRIES, such as items the framework adds, go to the superclass unchanged.
        val target = ENTRIES.getOrNull(item.itemId)?.second ?: return super.onOptionsItemSelected(item)
        when {
            // Fragments are tested first; newInstance needs a public no-argument constructor and
            // throws otherwise.
            Fragment::class.java.isAssignableFrom(target) -> showPage(target.newInstance() as Fragment)
            // Only these two classes go through the permission check; every other activity in
            // ENTRIES starts directly.
            target == ScannerActivity::class.java || target == ScannerActivityQuick::class.java -> openScanner(target)
            else -> startActivity(Intent(this, target))
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val scanner = pendingScanner
        // Only the first result is read because only CAMERA is asked for. An empty array, as when
        // the dialog is cancelled, or a denial leaves pendingScanner set until the next
        // openScanner overwrites it.
        if (requestCode == REQUEST_CAMERA && scanner != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pendingScanner = null
            startActivity(Intent(this, scanner))
        }
    }

    private fun openScanner(scanner: Class<*>) {
        // With the permission already granted, no dialog appears and pendingScanner is left
        // untouched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, scanner))
        } else {
            pendingScanner = scanner
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    private fun showPage(page: Fragment) {
        // replace drops whatever page the container held; commit is asynchronous, so the new page
        // shows after the main looper runs the transaction.
        supportFragmentManager.beginTransaction().replace(R.id.container, page).commit()
    }

    companion object {
        /**
         * Ties the permission result to openScanner's request; onRequestPermissionsResult ignores
         * other codes.
         */
        private const val REQUEST_CAMERA = 1

        /** The menu entries in order; an entry's index is its item id. */
        private val ENTRIES: List<Pair<String, Class<*>>> = listOf(
            "Scan" to ScannerActivity::class.java,
            "Quick scan" to ScannerActivityQuick::class.java,
            "Create QR" to SelectTypeQR::class.java,
            "Create barcode" to SelectTypeBAR::class.java,
            "History" to History::class.java,
            "Bookmark" to Bookmark::class.java,
            "About" to About::class.java,
            "Home" to HomeFragment::class.java,
            "Gallery" to GalleryFragment::class.java,
            "Slideshow" to SlideshowFragment::class.java,
            "Tools" to ToolsFragment::class.java,
            "Share" to ShareFragment::class.java,
            "Send" to SendFragment::class.java,
        )
    }
}
