/*
 * Robolectric tests for the coroutine thread helpers. ThreadContextUtils must update every thread
 * context element of a context and restore each one with its own saved value. MainHandlerFactory
 * must give async or plain handlers on a looper, and HandlerContext must run posted blocks on the
 * main looper. Tests that change a looper or SDK_INT put them back before returning.
 */
package app

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.coroutines.threadcontext.ThreadContextUtils
import app.mainthread.HandlerContext
import app.mainthread.MainHandlerFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class ThreadHelpersTest {
    /** A thread context element that logs its calls; its state names it. */
    private class Logged(val name: String, val log: MutableList<String>) : ThreadContextElement<String> {
        /**
         * The key is created per instance, so a, b and c in one context do not replace one another
         * as they would with a shared key.
         */
        override val key = object : CoroutineContext.Key<Logged> {}
        /**
         * Each update logs itself and returns a state naming its element, so the restore log shows
         * whether each element got its own state back.
         */
        override fun updateThreadContext(context: CoroutineContext): String = "state of $name".also { log += "update $name" }
        override fun restoreThreadContext(context: CoroutineContext, oldState: String) {
            log += "restore $name with $oldState"
        }
    }

    @Test
    fun withoutThreadElementsTheMarkerComesBackAndRestoringDoesNothing() {
        // CoroutineName is not a thread context element, so this context has none to update.
        val context = CoroutineName("plain")
        val state = ThreadContextUtils.updateThreadContext(context, null)
        assertSame(ThreadContextUtils.noThreadElements, state)
        // Restoring with the marker must do nothing and must not throw.
        ThreadContextUtils.restoreThreadContext(context, state)
    }

    @Test
    fun oneThreadLocalElementIsSetAndPutBack() {
        val local = ThreadLocal<String>()
        local.set("outer")
        // asContextElement sets the thread local to inner on update and returns the previous
        // value.
        val context = CoroutineName("one") + local.asContextElement("inner")
        val state = ThreadContextUtils.updateThreadContext(context, null)
        assertEquals("inner", local.get())
        // With a single element, the state is that element's old value itself, not a holder.
        assertEquals("outer", state)
        ThreadContextUtils.restoreThreadContext(context, state)
        assertEquals("outer", local.get())
    }

    @Test
    fun severalElementsAreUpdatedInOrderAndRestoredInReverseWithTheirOwnValues() {
        val log = mutableListOf<String>()
        // The CoroutineName placed between the elements must be skipped without breaking the
        // pairing of states to elements.
        val context = Logged("a", log) + CoroutineName("between") + Logged("b", log) + Logged("c", log)
        val state = ThreadContextUtils.updateThreadContext(context, null)
        ThreadContextUtils.restoreThreadContext(context, state)
        // Updates follow the context's order and restores run in reverse, each with its own
        // element's state.
        assertEquals(listOf("update a", "update b", "update c", "restore c with state of c", "restore b with state of b",
            "restore a with state of a"), log)
        log.clear()
        // Passing the element count, 3, up front must lead to the same three updates and three
        // restores, six log lines in all.
        ThreadContextUtils.restoreThreadContext(context, ThreadContextUtils.updateThreadContext(context, 3))
        assertEquals(6, log.size)
    }

    private fun isAsync(handler: Handler): Boolean {
        // The what value 1 is used only to find and remove this message again.
        val message = handler.obtainMessage(1)
        // A one-minute delay keeps the message queued and undelivered; the async flag is set when
        // the handler enqueues it.
        handler.sendMessageDelayed(message, 60_000)
        // Removing the message afterwards leaves the looper's queue as it was.
        return message.isAsynchronous.also { handler.removeMessages(1) }
    }

    @Test
    fun createHandlerGivesAnAsyncHandlerOnRequestAndAPlainOneOtherwise() {
        // The looper is available once start has run; the thread ends with quit below.
        val looper = HandlerThread("helpers").apply { start() }.looper
        val async = MainHandlerFactory.createHandler(looper, true)
        // Both handlers must wrap the given looper, not the main one.
        assertSame(looper, async.looper)
        assertTrue(isAsync(async))
        val plain = MainHandlerFactory.createHandler(looper, false)
        assertSame(looper, plain.looper)
        assertFalse(isAsync(plain))
        looper.quit()
    }

    @Test
    fun belowApi28TheHiddenConstructorMakesTheAsyncHandler() {
        val sdk = Build.VERSION.SDK_INT
        // O_MR1 is API 27, one below 28, so createHandler takes its older path; the finally
        // restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            assertTrue(isAsync(MainHandlerFactory.createHandler(Looper.getMainLooper(), true)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun theFactoryLoadsAndItsMainThreadContextRunsBlocksOnTheMainLooper() {
        // choreographer must stay null after the factory loads.
        assertNull(MainHandlerFactory.choreographer)
        // With invokeImmediately false, dispatch is always needed and every block is posted.
        val context = HandlerContext(MainHandlerFactory.createHandler(Looper.getMainLooper(), true), null, false)
        var ranOn: Thread? = null
        context.dispatch(EmptyCoroutineContext, Runnable { ranOn = Thread.currentThread() })
        // Posting does not run the block at once, even on the main thread.
        assertNull(ranOn)
        // Running the main looper's queue executes the posted block.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }
}
