package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun processValue(
    transformFlow: TransformLatestFlow,
    pointerInputHandler: FlowCollector<Any?>,
    currentValue: Any?
) {
    val handler = transformFlow.transform
    handler(pointerInputHandler, currentValue)
}

internal suspend fun processScope(
    transformFlow: TransformLatestFlow,
    pointerInputHandler: FlowCollector<Any?>,
    currentScope: CoroutineScope
) {
    var previousJob: Job? = null
    val handler = transformFlow.upstream
    handler.collect { value ->
        previousJob?.cancelAndJoin()
        previousJob = currentScope.launch {
            processValue(transformFlow, pointerInputHandler, value)
        }
    }
}
