/*
 * Fold step for CoroutineContext.fold started with null: keeps the element already held, otherwise
 * takes the current one if it is a ThreadContextElement.
 */
package app.coroutines.threadcontext

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

// Keeps the first thread context element found.
@Suppress("UNCHECKED_CAST")
object ElementFold :
  Function2<ThreadContextElement<Any?>?, Element, ThreadContextElement<Any?>?> {
  override fun invoke(
    foundElement: ThreadContextElement<Any?>?,
    element: Element
  ) = foundElement ?: element as? ThreadContextElement<Any?>
}
