/*
 * Per-context storage for thread context elements: both arrays are sized n once, so values[i] and
 * elements[i] describe the same element and n caps how many fit.
 */
package app.coroutines.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

// The n thread context elements of a context, each with the value its update returned, paired by
// index.
class ThreadState(
  @JvmField val context: CoroutineContext,
  n: Int
) {
  @JvmField val values = arrayOfNulls<Any>(n)
  @JvmField val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
  @JvmField var index = 0
}
