// Stand-in for the HTTP client internals that ConnectJob drives (client settings, request,
// call queue, WebSocket bookkeeping); the frames go out and come in through a real okhttp3 WebSocket.
package unnamed

import java.util.ArrayDeque
import java.util.Base64
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Client settings; a builder made from another starts with a copy of its settings. */
open class HttpClientBuilder(from: HttpClientBuilder? = null) {
    var dispatcher: CallDispatcher = from?.dispatcher ?: CallDispatcher()
    var connectionPool: Any? = from?.connectionPool
    val interceptors: MutableList<Any?> = ArrayList(from?.interceptors.orEmpty())
    val networkInterceptors: MutableList<Any?> = ArrayList(from?.networkInterceptors.orEmpty())
    var eventListenerFactory: Any? = from?.eventListenerFactory
    var retryOnConnectionFailure: Boolean = from?.retryOnConnectionFailure ?: true
    var authenticator: Any? = from?.authenticator
    var followRedirects: Boolean = from?.followRedirects ?: true
    var followSslRedirects: Boolean = from?.followSslRedirects ?: true
    var cookieJar: Any? = from?.cookieJar
    var dns: Any? = from?.dns
    var proxy: Any? = from?.proxy
    var proxySelector: Any? = from?.proxySelector
    var proxyAuthenticator: Any? = from?.proxyAuthenticator
    var socketFactory: Any? = from?.socketFactory
    var sslSocketFactory: Any? = from?.sslSocketFactory
    var x509TrustManager: Any? = from?.x509TrustManager
    var connectionSpecs: Any? = from?.connectionSpecs
    /**
     * Defaults to HTTP/1.1 alone, whereas OkHttp's own builder defaults to HTTP/2 and HTTP/1.1.
     */
    var protocols: List<Protocol?> = from?.protocols ?: WebSocketConnection.PROTOCOLS
    var hostnameVerifier: Any? = from?.hostnameVerifier
    var certificatePinner: Any? = from?.certificatePinner
    var callTimeout: Long = from?.callTimeout ?: 0L
    @JvmField var connectTimeout: Long = from?.connectTimeout ?: 10_000L
    var readTimeout: Long = from?.readTimeout ?: 10_000L
    var writeTimeout: Long = from?.writeTimeout ?: 10_000L
    @JvmField var pingInterval: Long = from?.pingInterval ?: 0L
    var webSocketCloseTimeout: Long = from?.webSocketCloseTimeout ?: 60_000L
    var minWebSocketMessageToCompress: Long = from?.minWebSocketMessageToCompress ?: 1024L
    var routeDatabase: Any? = from?.routeDatabase
    var taskRunner: Any? = from?.taskRunner
}

/** The settings in force; times are in milliseconds. */
class HttpClient(builder: HttpClientBuilder) : HttpClientBuilder(builder) {
    /**
     * Only the timeouts, ping interval, retry flag and protocols reach the OkHttp client. The
     * dispatcher, interceptors, proxy, TLS and WebSocket close and compression settings are not
     * passed on.
     */
    fun toOkHttp(): OkHttpClient = OkHttpClient.Builder()
        .callTimeout(callTimeout, TimeUnit.MILLISECONDS)
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
        .pingInterval(pingInterval, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(retryOnConnectionFailure)
        .protocols(protocols.filterNotNull())
        .build()
}

object DurationChecks {
    @JvmStatic
    fun toMillis(seconds: Long, name: String): Long {
        require(seconds >= 0) { "$name < 0" }
        return TimeUnit.SECONDS.toMillis(seconds)
    }
}

object Utils {
    fun addAll(target: MutableList<Any?>, items: List<Any?>) = target.addAll(items)
}

class EventListenerFactory(val kind: Int) {
    companion object {
        fun fail(protocols: List<*>, message: String): Nothing = throw IllegalArgumentException(message + protocols)
    }
}

class RequestBuilder(val builder: Request.Builder = Request.Builder()) {
    constructor(flags: Int) : this()

    /** Takes http(s) and ws(s) URLs; anything else throws IllegalArgumentException. */
    fun url(url: String) = apply { builder.url(url) }

    fun add(name: String, value: String) = apply { builder.addHeader(name, value) }
}

class HttpRequest(builder: RequestBuilder) {
    val request: Request = builder.builder.build()
    val headers get() = request.headers

    fun newBuilder() = RequestBuilder(request.newBuilder())
}

class RealCall(val client: HttpClient, val request: HttpRequest, val forWebSocket: Boolean) {
    val executed = AtomicBoolean()
    var callStackTrace: Any? = null
}

class RuntimePlatform {
    /** No stack trace is kept for leaked calls. */
    fun stackTraceForCloseable(): Any? = null

    companion object {
        val instance = RuntimePlatform()
    }
}

class WebSocketCallback(val kind: Int, val webSocket: WebSocketConnection, val request: HttpRequest, val flag: Boolean) {
    fun onStart(call: RealCall) = webSocket.connect(call.client)
}

class QueuedCall(val call: RealCall, val callback: WebSocketCallback) : Runnable {
    override fun run() = callback.onStart(call)
}

class CallDispatcher {
    val queue = ArrayDeque<Any?>()

    /** Runs every queued call, taking each off the queue under this dispatcher's lock. */
    fun runReady() {
        // Calls run on the calling thread with no cap on their number. OkHttp's Dispatcher limits
        // running calls and hands them to an executor.
        while (true) {
            val next = synchronized(this) { queue.poll() } as? Runnable ?: return
            next.run()
        }
    }
}

class Utf8Util(val data: ByteArray) {
    companion object {
        fun encode(text: String) = Utf8Util(text.toByteArray(Charsets.UTF_8))
    }
}

class EncodedFrame(val message: Utf8Util)

/** What a WebSocketConnection reports; each call may come on a network thread. */
abstract class SocketListener {
    open fun onOpen(webSocket: WebSocketConnection) {}

    open fun onMessage(webSocket: WebSocketConnection, text: String) {}

    open fun onClosed(webSocket: WebSocketConnection, code: Int, reason: String) {}

    open fun onFailure(webSocket: WebSocketConnection, t: Throwable) {}
}

class WebSocketConnection(
    val taskRunner: Any?,
    val request: HttpRequest,
    val listener: SocketListener,
    random: Random,
    val pingInterval: Long,
    val minWebSocketMessageToCompress: Long,
    val webSocketCloseTimeout: Long,
) {
    /**
     * This key is not sent, because newWebSocket makes its own handshake key.
     */
    val key: String = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))
    var call: RealCall? = null
    @Volatile var failed = false
    var enqueuedClose = false
    var queueSize = 0L
    val messageQueue = ArrayDeque<EncodedFrame>()
    private var socket: WebSocket? = null

    private val events = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen(this@WebSocketConnection)

        override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(this@WebSocketConnection, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            listener.onClosed(this@WebSocketConnection, code, reason)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            fail(this@WebSocketConnection, t, response, 0)
    }

    /** Opens the real socket; frames queued before it opens are sent once it does. */
    fun connect(client: HttpClient) {
        synchronized(this) { socket = client.toOkHttp().newWebSocket(request.request, events) }
        runWriter()
    }

    @Synchronized
    fun runWriter() {
        val socket = socket ?: return
        while (true) {
            val frame = messageQueue.poll() ?: return
            queueSize -= frame.message.data.size
            socket.send(frame.message.data.toString(Charsets.UTF_8))
        }
    }

    @Synchronized
    fun close(reason: String?, code: Int): Boolean {
        if (failed || enqueuedClose) return false
        enqueuedClose = true
        return socket?.close(code, reason) ?: false
    }

    companion object {
        val PROTOCOLS = listOf<Protocol?>(Protocol.HTTP_1_1)

        fun fail(webSocket: WebSocketConnection, t: Throwable, response: Any?, flags: Int) {
            synchronized(webSocket) {
                if (webSocket.failed) return
                webSocket.failed = true
                webSocket.socket?.cancel()
            }
            webSocket.listener.onFailure(webSocket, t)
        }
    }
}
