@file:JvmName("EmitterHolder")

package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector.emit] as a plain function taking the collector, the value and the continuation. */
@Suppress("UNCHECKED_CAST")
val emitFunction: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
    FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
