/*
 * Builds MainActivity through resume, fills a RoboMenu by calling onCreateOptionsMenu directly,
 * and prints the action bar title, the home text and each menu title indented two spaces; it
 * asserts nothing, so it fails only if something it calls throws.
 */
package studio.telvotor.qrdanbarcodescanner

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu

/** Starts the app in Robolectric, the host here, and prints its main screen. Run by the README. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        println(activity.supportActionBar?.title)
        println(activity.findViewById<TextView>(R.id.text_home).text)
        for (i in 0 until menu.size()) println("  " + menu.getItem(i).title)
    }
}
