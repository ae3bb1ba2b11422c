/*
 * Builds Handlers for a Looper, asynchronous on request, and on first use tries to build a
 * main-thread dispatcher from one.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlerFactory {
  @Volatile
  @JvmField
  var choreographer: Choreographer? = null

  init {
    // Builds the main-thread dispatcher; a failure leaves it null and the value is not kept.
    val mainDispatcher: HandlerDispatcher? = runCatching {
      HandlerContext(createHandler(Looper.getMainLooper(), true), null, false)
    }.getOrNull()
  }

  @JvmStatic
  fun createHandler(looper: Looper, async: Boolean): Handler {
    return when {
      // From API 28, Handler.createAsync is found and called by reflection.
      async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
      }
      async -> {
        // Before API 28 the constructor taking a Looper, Callback and async flag is tried; if it
        // does not exist, a plain synchronous Handler is returned.
        val constructor = try {
          Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            java.lang.Boolean.TYPE)
        } catch (e: NoSuchMethodException) {
          return Handler(looper)
        }

        constructor.newInstance(looper, null, true)
      }
      else -> {
        Handler(looper)
      }
    }
  }
}
