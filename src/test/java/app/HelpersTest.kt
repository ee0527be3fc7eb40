/*
 * Checks three small helpers in isolation: a flow emit wrapper, a reply helper with its shared
 * instance, and a list that reports its changes. Each test drives the helper directly and asserts
 * what it produced.
 */
package app

import android.content.Context
import app.flow.emitFunction
import app.observable.NotifyingList
import app.util.ResultHelper
import example.PendingReply
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun emitFunctionHandsTheValueToTheCollector() {
        val received = mutableListOf<Any?>()
        emitFunction(FlowCollector { received.add(it) }, "value", Continuation(EmptyCoroutineContext) {})
        assertEquals(listOf<Any?>("value"), received)
    }

    @Test
    fun resultHelperRepliesTrueAndSharesOneInstance() {
        val result = PendingReply()
        ResultHelper.replyTrue(result)
        assertEquals(true, result.reply?.value)
        val context: Context = RuntimeEnvironment.getApplication()
        // The same context must give back the very same object both times.
        assertSame(ResultHelper.obtainInstance(context), ResultHelper.obtainInstance(context))
    }

    @Test
    fun notifyingListTellsItsListenerAfterEachChange() {
        val list = NotifyingList<String>()
        var changes = 0
        list.add("a")
        // The listener is set after the first add, so that add is not counted.
        list.setListener { changes++ }
        list.add("b")
        list.addAll(listOf("c", "d"))
        list[0] = "e"
        list.remove("absent")
        list.removeIf { it == "c" }
        assertEquals(listOf("e", "b", "d"), list)
        assertEquals(5, changes)
        // With the listener removed, clear must leave the count unchanged.
        list.setListener(null)
        list.clear()
        assertEquals(5, changes)
    }
}
