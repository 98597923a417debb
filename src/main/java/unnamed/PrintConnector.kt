/*
 * Connects socket callbacks to the print service. Each callback only launches its work in the
 * service's lifecycle scope through onMain, so state, notification and log changes happen in that
 * scope. An open connection marks the service CONNECTED. Messages go to one shared
 * PrintMessageHandler. Close and failure both log the event and ask PrintService to schedule a
 * reconnect.
 */
package unnamed

import com.calnorex.hiboulink.R
import com.calnorex.hiboulink.service.PrintService
import kotlinx.coroutines.launch

/** Listens to the print socket; every event is handled on the main thread, in the service's scope. */
class PrintConnector(private val service: PrintService) : SocketListener() {
    private val handler = PrintMessageHandler(service)

    private fun onMain(block: suspend () -> Unit) {
        LifecycleScopes.scopeOf(service).launch { block() }
    }

    override fun onOpen(webSocket: WebSocketConnection) = onMain {
        PrintService.serviceStateFlow.value = ServiceStatus.CONNECTED
        service.updateNotification(service.getString(R.string.notif_connected))
        service.log.append(service.getString(R.string.log_ws_connected))
    }

    override fun onMessage(webSocket: WebSocketConnection, text: String) = onMain {
        handler.handleMessage(text)
    }

    override fun onClosed(webSocket: WebSocketConnection, code: Int, reason: String) = onMain {
        service.log.append(service.getString(R.string.log_ws_closed, code, reason))
        PrintService.scheduleReconnect(service)
    }

    override fun onFailure(webSocket: WebSocketConnection, t: Throwable) = onMain {
        // A throwable without a message is logged by its simple class name.
        service.log.append(service.getString(R.string.log_ws_failure, t.message ?: t.javaClass.simpleName))
        PrintService.scheduleReconnect(service)
    }
}
