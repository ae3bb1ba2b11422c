package app.coroutines.threadcontext

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

// Yields 0 with no thread context elements, the element itself when there is one, else their count.
object CountFold : Function2<Any, Element, Any> {
  override fun invoke(
    acc: Any,
    element: Element
  ): Any {
    var result: Any = acc

    if (element is ThreadContextElement<*>) {
      // For three elements the result goes 0 → element → 2 → 3. A held element counts as 1, so the
      // second one makes 2.
      result = acc.let { if (it is Int) it else 1 }
          .let { if (it == 0) element else it + 1 }
    }

    return result
  }
}
