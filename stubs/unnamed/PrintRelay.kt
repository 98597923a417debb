// Stand-in for the print server, for manual runs and tests: a WebSocket relay on loopback that
// answers each login with a session id and sends the print jobs it is given.
package unnamed

import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PrintRelay : WebSocketListener() {
    private val server = MockWebServer()
    private var sessions = 0
    val logins = LinkedBlockingQueue<String>()
    val closeCodes = LinkedBlockingQueue<Int>()
    @Volatile var socket: WebSocket? = null

    /** Listens on a loopback port (0 picks a free one) and returns the URL the app connects to. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@PrintRelay)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return "ws://${server.hostName}:${server.port}/"
    }

    fun stop() = server.shutdown()

    /** Sends a job to the connected app; target is "host:port", a printer name, or "default". */
    fun send(data: ByteArray, target: String): Boolean {
        val key = if (Regex(".+:\\d+").matches(target)) "socket" else "name"
        val payload = Base64.getEncoder().encodeToString(data)
        return socket?.send("""{"body":{"payload":"$payload","$key":"$target"}}""") ?: false
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        println("relay: login received: ${text.trim()}")
        logins.add(text)
        webSocket.send("""{"head":{"session_id":${++sessions}}}""")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        closeCodes.add(code)
        webSocket.close(code, null)
    }
}

/** PrintRelay <port> [<file> <target>]...: sends the jobs after each login, until stopped. */
fun main(args: Array<String>) {
    val relay = PrintRelay()
    println("relay: listening at ${relay.start(args[0].toInt())}")
    while (true) {
        relay.logins.take()
        for (i in 1 until args.size step 2) {
            println("relay: sending ${args[i]} to ${args[i + 1]}: ${relay.send(File(args[i]).readBytes(), args[i + 1])}")
        }
    }
}
