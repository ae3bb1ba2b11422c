/*
 * Dispatcher that sends every block through one Android Handler, so blocks run on that handler's
 * looper thread in its queue order.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext

// Posts each block to the handler. With invokeImmediately, a block already on the handler's
// thread runs at once instead.
class HandlerContext(
  private val handler: Handler,
  private val name: String?,
  private val invokeImmediately: Boolean
) : HandlerDispatcher() {
  /**
   * Dispatch is skipped only with invokeImmediately on the handler's own looper; a thread with no
   * looper gets null from myLooper, which never matches.
   */
  override fun isDispatchNeeded(context: CoroutineContext): Boolean =
    !invokeImmediately || Looper.myLooper() != handler.looper

  override fun dispatch(
    context: CoroutineContext,
    block: Runnable
  ) {
    handler.post(block)
  }

  override fun toString(): String = name ?: handler.toString()
}
