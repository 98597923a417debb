/*
 * Runs the transform for the newest upstream value only. For each value, processScope cancels the
 * previous launch and waits for it to end before launching the next, so at most one transform runs
 * at a time. For example, if B arrives while A's transform is running, A is cancelled and then B
 * runs.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun processValue(
    transformFlow: TransformLatestFlow,
    collector: FlowCollector<Any?>,
    currentValue: Any?
) {
    transformFlow.transform(collector, currentValue)
}

internal suspend fun processScope(
    transformFlow: TransformLatestFlow,
    collector: FlowCollector<Any?>,
    currentScope: CoroutineScope
) {
    var previousJob: Job? = null
    transformFlow.upstream.collect { value ->
        previousJob?.cancelAndJoin()
        previousJob = currentScope.launch {
            processValue(transformFlow, collector, value)
        }
    }
}
