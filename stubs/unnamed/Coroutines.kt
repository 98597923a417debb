// Stand-in for the coroutine, flow and small utility helpers this code was built against
// (kotlinx.coroutines and the compiler's runtime helpers); the work goes to kotlinx-coroutines.
@file:OptIn(ExperimentalForInheritanceCoroutinesApi::class)

package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CoroutineLaunchers {
    /** scope.launch(context) { block() }; mask marks defaulted arguments and is not needed here. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend () -> Any?, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext) { block() }
}

object ScopeContexts {
    @JvmField val APP: CoroutineContext = SupervisorJob() + Dispatchers.Main
}

class StateFlowSource(initial: Any?) : MutableStateFlow<Any?> by MutableStateFlow(initial) {
    /** Sets [new] when [expected] is null, else only when the value is still [expected]. */
    fun updateState(expected: Any?, new: Any?): Boolean =
        if (expected == null) { value = new; true } else compareAndSet(expected, new)
}

class ReadOnlyFlow(source: StateFlowSource) : StateFlow<Any?> by source

object CoreUtils {
    @JvmStatic fun stateFlowOf(initial: Any?) = StateFlowSource(initial)

    @JvmStatic fun keyOf(event: android.view.KeyEvent) = event.keyCode.toLong()
}

class FlagHolder(var flag: Boolean = false)

class EventValue(val item: Any?)

class ConfigHolder(val source: Source, val target: MutableStateFlow<Any?>) {
    fun interface Source {
        fun current(): Any?
    }
}

class TransformLatestFlow(val upstream: Flow<Any?>, val transform: suspend (FlowCollector<Any?>, Any?) -> Unit)

interface LocalDataStore<T> {
    suspend fun writeData(value: T, flag: Boolean)
}

class FlowSlot(val collector: FlowCollector<Any?>, val next: Any?)

object FlowHelper {
    /** The number of elements in the context, as the thread-context count is kept. */
    fun contextElements(scope: CoroutineContext): Any = scope.fold(0) { count, _ -> count + 1 }
}

object Util {
    /**
     * The elements argument is ignored here, and withContext may dispatch. kotlinx's internal
     * undispatched context switch for flows uses that count to restore thread context and emits
     * without a dispatch.
     */
    suspend fun forward(scope: CoroutineContext, value: Any?, elements: Any?, slot: FlowSlot) =
        withContext(scope) { slot.collector.emit(value) }
}

class Check(val kind: Int) : (Any?) -> Unit {
    /** The last permission result delivered to this callback. */
    var result: Any? = null

    override fun invoke(result: Any?) {
        this.result = result
    }

    companion object {
        @JvmStatic fun fail(): Nothing = throw IllegalStateException()

        fun illegalState(message: String): Nothing = throw IllegalStateException(message)

        fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
    }
}

class PlatformRandom {
    private val random = java.util.Random()

    fun javaRandom() = random
}

object RandomSource {
    @JvmField val DEFAULT = PlatformRandom()
}

class ResponseHolder

class Connection {
    val status = Status()

    class Status {
        val closed = AtomicBoolean()
    }
}

class BitSetSource(val base: Long, val lowBits: Long, val highBits: Long, val extra: LongArray?)

interface BitSink {
    suspend fun put(value: Long)
}

fun interface DeltaHandler<T> {
    fun handle(value: T): T
}
