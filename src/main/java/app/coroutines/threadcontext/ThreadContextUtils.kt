/*
 * Installs and undoes a coroutine context's thread context elements. updateThreadContext counts
 * them with countAll and returns a marker for none, the lone element's own saved value for one, or
 * a ThreadState filled by stateFold for several. restoreThreadContext must be given that returned
 * value and undoes the same case.
 */
package app.coroutines.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

object ThreadContextUtils {
  @JvmField
  val noThreadElements = ThreadSymbol("NO_THREAD_ELEMENTS")
  @JvmField
  val countAll: (Any, CoroutineContext.Element) -> Any = CountFold
  @JvmField
  val findOne: (ThreadContextElement<Any?>?, CoroutineContext.Element) -> ThreadContextElement<Any?>? =
    ElementFold
  @JvmField
  val stateFold: (ThreadState, CoroutineContext.Element) -> ThreadState = StateFold

  @JvmStatic
  fun updateThreadContext(
    context: CoroutineContext,
    oldState: Any?
  ): Any? = (oldState ?: context.fold(0, countAll)).let { state ->
    when {
      // A count of 0 skips all work, and the marker lets restore return at once.
      state === 0 -> noThreadElements
      state is Int -> context.fold(ThreadState(context, state), stateFold)
      else -> (state as ThreadContextElement<Any?>).updateThreadContext(context)
    }
  }

  @JvmStatic
  fun restoreThreadContext(
    context: CoroutineContext,
    oldState: Any?
  ) {
    when {
      oldState === noThreadElements -> {
        return
      }
      oldState is ThreadState -> with(oldState) {
        // Elements are restored in reverse update order, so the last one updated is undone first.
        for (i in elements.indices.reversed()) {
          val element = elements[i]!!
          element.restoreThreadContext(context, values[i])
        }
        return
      }
      else -> {
        (context.fold(null, findOne) as ThreadContextElement<Any?>)
            .restoreThreadContext(context, oldState)
      }
    }
  }
}
