/*
 * Drives navigation the way a user would: it builds MainActivity, inflates its options menu into a
 * RoboMenu, selects an entry by title, and then builds whatever activity that selection started.
 * open and openTile chain these steps and read each started intent from the shadow's queue, so
 * each intent is consumed once.
 */
package studio.telvotor.qrdanbarcodescanner

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** Opens screens the way a user does: from MainActivity's menu, then through the screens it opened. */
object Launch {
    fun main(): Pair<MainActivity, RoboMenu> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The RoboMenu is filled by the activity's own onCreateOptionsMenu, so its items match
        // what the app offers.
        return main to RoboMenu(main).also { main.onCreateOptionsMenu(it) }
    }

    fun select(main: MainActivity, menu: RoboMenu, entry: String) {
        // Items are matched by exact title, and first throws when no entry has that title.
        main.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == entry })
    }

    /** Builds, shows and resumes the screen an intent names. */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(screen, intent).setup().visible().get()
    }

    fun <T : Activity> open(entry: String): T {
        val (main, menu) = main()
        select(main, menu, entry)
        return start(shadowOf(main).nextStartedActivity)
    }

    /** Opens a main menu entry, then taps the given tile of the screen it opened. */
    fun <T : Activity> openTile(entry: String, tile: Int): T {
        val select = open<Activity>(entry)
        // tile is a view id on the opened screen. Its click must start exactly one activity, which
        // is then built and shown.
        select.findViewById<android.view.View>(tile).performClick()
        return start(shadowOf(select).nextStartedActivity)
    }
}
