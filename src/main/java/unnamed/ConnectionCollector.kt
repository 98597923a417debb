/*
 * A FlowCollector whose emit depends on kind, with its three untyped fields reused per kind. Kind
 * 0 sets a boolean flow from a stored predicate when the value is true, kind 1 drops values until
 * the predicate first fails, kind 2 sends an event's item when the item list has over one entry,
 * and kind 3 forwards through Util with the captured context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class ConnectionCollector(
    val state: Any?,
    val collector: Any?,
    val flow: Any?,
    val kind: Int,
) : FlowCollector<Any?> {
    constructor(collector: FlowCollector<Any?>, scope: CoroutineContext) : this(
        scope,
        FlowHelper.contextElements(scope),
        FlowSlot(collector, null),
        3,
    )
    /**
     * Maps to state=shown, collector=sink, flow=items for kind 2.
     */
    constructor(items: MutableStateFlow<Any?>, shown: MutableStateFlow<Any?>, sink: SendChannel<Any?>) : this(shown, sink, items, 2)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val booleanValue = value as Boolean
                val config = collector as ConfigHolder
                (state as MutableStateFlow<Boolean>).value = if (booleanValue) ((flow as MutableStateFlow<Any?>).value as (Any?, Any?) -> Boolean)(config.source.current(), config.target.value) else false
            }
            1 -> {
                // With predicate "less than 3" and values 1, 2, 5, 1, the first two are dropped, 5
                // sets the flag, and 5 and 1 are emitted.
                if ((state as FlagHolder).flag) {
                    (collector as FlowCollector<Any?>).emit(value)
                } else {
                    val ok = (flow as suspend (Any?) -> Any?)(value) as Boolean
                    if (!ok) {
                        state.flag = true
                        (collector as FlowCollector<Any?>).emit(value)
                    }
                }
            }
            2 -> {
                val event = value as EventValue
                if (((flow as MutableStateFlow<Any?>).value as List<*>).size > 1) {
                    (state as MutableStateFlow<Any?>).value = true
                    (collector as SendChannel<Any?>).send(event.item)
                }
            }
            else -> {
                Util.forward(state as CoroutineContext, value, collector, flow as FlowSlot)
            }
        }
    }
}
