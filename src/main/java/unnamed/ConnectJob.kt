/*
 * Runs one of two jobs for a print service, chosen by kind: kind 0 opens the websocket connection
 * and any other kind collects the printer registry's settings. The connect path reads the URL from
 * stored settings and publishes the connecting state and retry count to the service's shared
 * flows. It then builds a websocket over a copy of the service's HTTP client settings and queues
 * the upgrade call on the dispatcher. Last, it stores the connection on the service and queues a
 * JSON login message on it.
 */
package unnamed

import com.calnorex.hiboulink.R
import com.calnorex.hiboulink.service.PrintService

import java.net.ProtocolException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.Random
import kotlinx.coroutines.flow.first
import okhttp3.Protocol

class ConnectJob(
    val service: PrintService,
    val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return when (kind) {
            0 -> connect()
            else -> watchSettings()
        }
    }

    /**
     * Suspends while the settings flow is collected, handing each value to a SettingsCollector of
     * kind 4 bound to the service; returns Unit only once collection ends.
     */
    private suspend fun watchSettings(): Any? {
        service.printerRegistry.settings.collect(SettingsCollector(4, service))
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun connect(): Any? {
        val url = SettingsRepo.get(service).settings.first().url
        // With no URL there is nothing to connect to, so the service stops and the job returns
        // Unit.
        if (url.isEmpty()) {
            service.stopByUser()
            return Unit
        }
        // The first attempt shows CONNECTING; when reconnectAttempts is 2 the state is
        // RECONNECTING and the retry count flow shows 2.
        PrintService.serviceStateFlow.value =
            if (service.reconnectAttempts == 0) ServiceStatus.CONNECTING
            else ServiceStatus.RECONNECTING
        PrintService.retryCountFlow.value = service.reconnectAttempts
        service.updateNotification(service.getString(R.string.notif_connecting))
        service.log.append(service.getString(R.string.log_ws_connecting, url))
        // A URL the builder rejects with IllegalArgumentException is logged and stops the service
        // before any connection object exists.
        val request: HttpRequest = try {
            val builder = RequestBuilder(3)
            builder.url(url)
            HttpRequest(builder)
        } catch (e: IllegalArgumentException) {
            service.log.append(service.getString(R.string.log_ws_failure, e.message ?: "invalid URL"))
            service.stopByUser()
            return Unit
        }
        val config = service.httpClient
        val ws = WebSocketConnection(
            config.taskRunner,
            request,
            service.connector,
            Random(),
            config.pingInterval,
            config.minWebSocketMessageToCompress,
            config.webSocketCloseTimeout,
        )
        // A caller-set extensions header is refused, because the handshake adds its own
        // permessage-deflate value below; the connection is failed and no call is queued.
        if (request.headers.get("Sec-WebSocket-Extensions") != null) {
            WebSocketConnection.fail(ws, ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null, 6)
        } else {
            // Copy the client settings into a builder for the websocket client
            val client = HttpClientBuilder()
            client.dispatcher = config.dispatcher
            client.connectionPool = config.connectionPool
            Utils.addAll(client.interceptors, config.interceptors)
            Utils.addAll(client.networkInterceptors, config.networkInterceptors)
            client.eventListenerFactory = config.eventListenerFactory
            client.retryOnConnectionFailure = config.retryOnConnectionFailure
            client.authenticator = config.authenticator
            client.followRedirects = config.followRedirects
            client.followSslRedirects = config.followSslRedirects
            client.cookieJar = config.cookieJar
            client.dns = config.dns
            client.proxy = config.proxy
            client.proxySelector = config.proxySelector
            client.proxyAuthenticator = config.proxyAuthenticator
            client.socketFactory = config.socketFactory
            client.sslSocketFactory = config.sslSocketFactory
            client.x509TrustManager = config.x509TrustManager
            client.connectionSpecs = config.connectionSpecs
            client.protocols = config.protocols
            client.hostnameVerifier = config.hostnameVerifier
            client.certificatePinner = config.certificatePinner
            client.callTimeout = config.callTimeout
            client.connectTimeout = config.connectTimeout
            client.readTimeout = config.readTimeout
            client.writeTimeout = config.writeTimeout
            client.pingInterval = config.pingInterval
            client.webSocketCloseTimeout = config.webSocketCloseTimeout
            client.minWebSocketMessageToCompress = config.minWebSocketMessageToCompress
            client.routeDatabase = config.routeDatabase
            client.taskRunner = config.taskRunner
            // Replaces the event listener factory copied from the config above, so the websocket
            // call uses this one.
            client.eventListenerFactory = EventListenerFactory(17)
            // The protocol list is checked rule by rule; any failing rule reports the list and
            // ends the job with null instead of Unit.
            val protocols = ArrayList(WebSocketConnection.PROTOCOLS)
            if (!(Protocol.H2_PRIOR_KNOWLEDGE in protocols || Protocol.HTTP_1_1 in protocols)) {
                EventListenerFactory.fail(protocols, "protocols must contain h2_prior_knowledge or http/1.1: ")
                return null
            } else if (Protocol.H2_PRIOR_KNOWLEDGE in protocols && protocols.size > 1) {
                EventListenerFactory.fail(protocols, "protocols containing h2_prior_knowledge cannot use other protocols: ")
                return null
            } else if (Protocol.HTTP_1_0 in protocols) {
                EventListenerFactory.fail(protocols, "protocols must not contain http/1.0: ")
                return null
            } else if (null in protocols) {
                Check.illegalArgument("protocols must not contain null")
                return null
            } else {
                // If the list without SPDY_3 differs from the copied client protocols, the copied
                // route database is cleared, so it is only kept with an unchanged protocol list.
                protocols.remove(Protocol.SPDY_3)
                if (protocols != client.protocols) {
                    client.routeDatabase = null
                }
                client.protocols = Collections.unmodifiableList(protocols)
                val clientConfig = HttpClient(client)
                // The upgrade request is the original plus the websocket handshake headers,
                // carrying the connection's generated key and version 13.
                val headerBuilder = request.newBuilder()
                headerBuilder.add("Upgrade", "websocket")
                headerBuilder.add("Connection", "Upgrade")
                headerBuilder.add("Sec-WebSocket-Key", ws.key)
                headerBuilder.add("Sec-WebSocket-Version", "13")
                headerBuilder.add("Sec-WebSocket-Extensions", "permessage-deflate")
                val upgraded = HttpRequest(headerBuilder)
                val call = RealCall(clientConfig, upgraded, true)
                ws.call = call
                val callback = WebSocketCallback(24, ws, upgraded, false)
                // The executed flag flips once per call; if it was already set, the call is
                // reported as already executed and nothing is queued.
                if (!call.executed.compareAndSet(false, true)) {
                    Check.illegalState("Already Executed")
                    return null
                }
                call.callStackTrace = RuntimePlatform.instance.stackTraceForCloseable()
                // Queue the call on the client's dispatcher and start ready calls
                val dispatcher = clientConfig.dispatcher
                val queuedCall = QueuedCall(call, callback)
                // The dispatcher's queue is shared, so it is appended under the dispatcher's lock
                // before runReady starts the calls that can run.
                synchronized(dispatcher) {
                    (dispatcher.queue as ArrayDeque<Any?>).add(queuedCall)
                }
                dispatcher.runReady()
            }
        }
        service.connection = ws
        // The login payload is built by string interpolation of account, id, user and key from the
        // service config.
        val s = """
                {
                    "account": "${service.config.account}",
                     "thread": "himp",
                     "id": "${service.config.id}",
                     "auth": {
                        "user": "${service.config.user}",
                        "key": "${service.config.key}"
                    }
                }
            """
        service.connection?.let { connection ->
            val message = Utf8Util.encode(s)
            // Queue size and state are read and changed under the connection's lock; a failed
            // connection, or one with a close already enqueued, drops the message.
            synchronized(connection) {
                val failed = connection.failed
                if (!failed && !connection.enqueuedClose) {
                    val queued = connection.queueSize
                    // Close instead of queueing past 16 MiB of pending data
                    if (queued + message.data.size > 0x1000000L) {
                        connection.close(null, 1001)
                    } else {
                        connection.queueSize += message.data.size
                        connection.messageQueue.add(EncodedFrame(message))
                        connection.runWriter()
                    }
                }
            }
        }
        return Unit
    }
}
