/*
 * Waits, then runs a fresh ConnectJob for the service and returns what that job returns. delay
 * suspends rather than blocks, so if the coroutine is cancelled during the wait, ConnectJob is
 * never built.
 */
package unnamed

import com.calnorex.hiboulink.service.PrintService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

/** Waits [delayMs], then connects again. */
class DelayedReconnect(
    val delayMs: Long,
    val service: PrintService,
    completion: Continuation<*>?,
    val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        delay(delayMs)
        return ConnectJob(service, 0)()
    }
}
