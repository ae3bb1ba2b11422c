/*
 * Robolectric checks of the About page text, the drawer pages MainActivity puts in its container,
 * and the banner that every screen carries. The banner test drives the daily click limit through
 * the Sesi preferences. Before each screen is built it seeds klik_iklan as the day's count and
 * tanggal_iklan as its day, then reads both back after clicks and restarts.
 */
package studio.telvotor.qrdanbarcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.qr.ui.ViewIds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.telvotor.qrdanbarcodescanner.ui.tools.ToolsFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** About, the drawer pages and the banner of every screen that has one. */
@RunWith(RobolectricTestRunner::class)
class AboutPagesAdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Sesi", Context.MODE_PRIVATE)
    /**
     * Built in the yyyyMMdd form the screens store under tanggal_iklan, so the two compare as
     * equal strings.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    @Test
    fun aboutShowsTheVersionTheAboutTextAndTheCredits() {
        val about = Launch.open<About>("About")
        assertEquals("QR dan Barcode Scanner (v7.0)", about.findViewById<TextView>(R.id.tv_head).text.toString())
        assertTrue(about.findViewById<TextView>(R.id.tv_about).text.startsWith("\nis simple application for scanning"))
        assertTrue(about.findViewById<TextView>(ViewIds.tv_credit).text.startsWith("Barcode scanner Library\n\nCopyright (C) 2012-2018 ZXing authors"))
    }

    @Test
    fun eachDrawerPageShowsItsText() {
        val (main, menu) = Launch.main()
        // Home comes last, so returning to the first page after another one is also covered.
        for ((entry, text) in listOf("Gallery" to R.id.text_gallery, "Slideshow" to R.id.text_slideshow, "Tools" to R.id.text_tools,
                "Share" to R.id.text_share, "Send" to R.id.text_send, "Home" to R.id.text_home)) {
            Launch.select(main, menu, entry)
            // The page change is committed asynchronously; idling runs it before the text is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Each page's text is "This is <entry in lower case> Fragment".
            assertEquals("This is ${entry.lowercase()} Fragment", main.findViewById<TextView>(text).text.toString())
        }
    }

    @Test
    fun aDrawerPageStopsWatchingItsTextWhenItsViewGoes() {
        val (main, menu) = Launch.main()
        Launch.select(main, menu, "Tools")
        shadowOf(Looper.getMainLooper()).idle()
        val tools = main.supportFragmentManager.findFragmentById(R.id.container) as ToolsFragment
        // The page observes its view model's text while its view exists.
        assertTrue(tools.toolsViewModel.text.hasObservers())
        // detach destroys the view but not the fragment, so observers must be tied to the view's
        // lifecycle to be gone here.
        main.supportFragmentManager.beginTransaction().detach(tools).commitNow()
        assertFalse(tools.toolsViewModel.text.hasObservers())
    }

    private fun banner(screen: Class<out Activity>, intent: Intent): AdView {
        // setup takes the screen through create, start and resume.
        val activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get()
        // Runs work the screen posted while starting, before the banner is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.adView)
    }

    @Test
    fun everyBannerShowsCountsClicksPerDayAndStopsPastTheLimit() {
        // Each screen gets the extras it needs to open, for example a barcode type or the text to
        // show.
        val screens = listOf(About::class.java to Intent(), Bookmark::class.java to Intent(), History::class.java to Intent(),
            SelectTypeQR::class.java to Intent(), SelectTypeBAR::class.java to Intent(), ScannerActivity::class.java to Intent(),
            ScannerActivityQuick::class.java to Intent(), CreateBAR::class.java to Intent().putExtra("type_bar", "4"),
            CreateQR::class.java to Intent().putExtra("type_qr", "1"), CreateQR_vcard::class.java to Intent(),
            CreateQR_mecard::class.java to Intent(), CreateQR_sms::class.java to Intent(), CreateQR_email::class.java to Intent(),
            CreateQR_wifi::class.java to Intent(), ResultCreateQR::class.java to Intent().putExtra("textqr", "ad"),
            ResultCreateBAR::class.java to Intent().putExtra("textqr", "AD").putExtra("type_bar", "4"),
            ResultScan::class.java to ResultScanTest.scanIntent("ad"))
        for ((screen, intent) in screens) {
            // Four clicks already today; commit writes at once, so the screen reads them when it
            // starts.
            prefs.edit().putInt("klik_iklan", 4).putString("tanggal_iklan", today).commit()
            var ad = banner(screen, intent)
            // Below the limit, the banner starts shown.
            assertEquals(screen.simpleName, View.VISIBLE, ad.visibility)
            // A failed load must hide the banner, and the later load must show it again.
            ad.adListener!!.onAdFailedToLoad(LoadAdError())
            assertEquals(screen.simpleName, View.GONE, ad.visibility)
            ad.adListener!!.onAdLoaded()
            // The fifth click is stored and the banner stays; the sixth is stored and hides it, so
            // five clicks a day are allowed.
            ad.performClick()
            assertEquals(screen.simpleName, 5, prefs.getInt("klik_iklan", 0))
            assertEquals(screen.simpleName, View.VISIBLE, ad.visibility)
            ad.performClick()
            assertEquals(screen.simpleName, 6, prefs.getInt("klik_iklan", 0))
            assertEquals(screen.simpleName, View.GONE, ad.visibility)

            // A fresh screen on the same day, with six clicks stored, starts with the banner
            // hidden.
            assertEquals(screen.simpleName, View.GONE, banner(screen, intent).visibility)
            // An older date makes the next screen treat the day as new.
            prefs.edit().putString("tanggal_iklan", "20000101").commit()
            ad = banner(screen, intent)
            assertEquals(screen.simpleName, View.VISIBLE, ad.visibility)
            // The new day's count starts at 0 and today's date is stored.
            assertEquals(screen.simpleName, 0, prefs.getInt("klik_iklan", -1))
            assertEquals(screen.simpleName, today, prefs.getString("tanggal_iklan", ""))
        }
    }
}
