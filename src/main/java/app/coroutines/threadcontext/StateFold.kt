package app.coroutines.threadcontext

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

// Updates each thread context element and records it with the value its update returned.
@Suppress("UNCHECKED_CAST")
object StateFold : Function2<ThreadState, Element, ThreadState> {
  override fun invoke(
    state: ThreadState,
    element: Element
  ): ThreadState {
    if (element is ThreadContextElement<*>) {
      val value = element.updateThreadContext(state.context)
      // The value and the element share one index. The index advances only after both are stored,
      // so values[i] is paired with elements[i].
      with(state) { values[index] = value }
      state.elements[state.index++] = element as ThreadContextElement<Any?>
    }

    return state
  }
}
