/*
 * Tests PrintService end to end against a new PrintRelay server in each test. start saves
 * settings, sends the foreground start and pumps ServiceHost. connect also waits for the relay's
 * login and for the subscribed log line, so each print test begins with a live subscription.
 * Checks read the shared log, the posted notification, PrintService's flows, loopback TCP sockets
 * and the Bluetooth socket sink. tearDown destroys any running service and stops the relay.
 */
package com.calnorex.hiboulink.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.calnorex.hiboulink.ServiceHost
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.LogBook
import unnamed.PrintMessageHandler
import unnamed.PrintRelay
import unnamed.ServiceStatus
import unnamed.Settings
import unnamed.SettingsRepo

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val relay = PrintRelay()
    /**
     * Both getters read again on every access, so log and service always give the latest value.
     */
    private val log get() = LogBook.get(app).lines.value
    private val service get() = host.controller!!.get()
    /**
     * The five-byte payload that the print tests send and then compare.
     */
    private val data = byteArrayOf(27, 64, 72, 105, 10)

    private fun start(settings: Settings) {
        SettingsRepo.get(app).save(settings)
        app.startForegroundService(Intent(app, PrintService::class.java))
        host.pump()
    }

    private fun connect(printer: String = "") {
        start(Settings(relay.start(), "acme", "7", "bob", "s3cret", printer))
        // Taking the login off the queue leaves later polls to see only new logins.
        relay.logins.poll(5, SECONDS)
        host.await { log.last().endsWith("Subscribed successfully") }
    }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun awaitLog(line: String) = host.await { log.last().endsWith(line) }

    /**
     * The sink comes from a socket for the same device and SERIAL_PORT_UUID that the handler uses,
     * so the bytes the service writes can be read back here.
     */
    private fun bluetoothSink() = app.getSystemService(BluetoothManager::class.java)!!.adapter
        .getRemoteDevice("00:11:22:33:44:55")
        .createRfcommSocketToServiceRecord(PrintMessageHandler.SERIAL_PORT_UUID)
        .let { shadowOf(it).outputStreamSink }

    @After
    fun tearDown() {
        host.controller?.destroy()
        relay.stop()
    }

    @Test
    fun startPostsNotificationConnectsLogsInAndSubscribes() {
        start(Settings(relay.start(), "acme", "7", "bob", "s3cret"))
        // Right after start, before the relay answers, the state is CONNECTING.
        assertEquals(ServiceStatus.CONNECTING, PrintService.serviceState.value)
        assertEquals("Connecting…", notificationText())
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Print service", manager.getNotificationChannel("hiboulink_service").name)
        assertTrue(log.any { it.endsWith("Service started") })

        // poll waits up to 5 s, and !! fails the test if no login arrived.
        val login = JSONObject(relay.logins.poll(5, SECONDS)!!)
        assertEquals("acme", login.getString("account"))
        assertEquals("7", login.getString("id"))
        assertEquals("bob", login.getJSONObject("auth").getString("user"))
        assertEquals("s3cret", login.getJSONObject("auth").getString("key"))
        host.await { PrintService.serviceState.value == ServiceStatus.CONNECTED }
        awaitLog("Subscribed successfully")
    }

    @Test
    fun printsPayloadToTcpSocket() {
        connect()
        // Port 0 picks a free port. The 5 s accept timeout stops a missing print from hanging the
        // test.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            printer.soTimeout = 5000
            relay.send(data, "127.0.0.1:${printer.localPort}")
            // Waits for the receipt line first; 5 is data.size.
            awaitLog("Received 5 bytes")
            printer.accept().use { assertArrayEquals(data, it.getInputStream().readBytes()) }
        }
    }

    @Test
    fun printsToDefaultBluetoothPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        connect(printer = "00:11:22:33:44:55")
        val sink = bluetoothSink()
        // The name "default" resolves to the printer address saved in settings.
        relay.send(data, "default")
        // Waits until all five bytes have reached the sink before reading them back.
        host.await { sink.available() == data.size }
        assertArrayEquals(data, sink.readNBytes(data.size))
    }

    @Test
    fun printsToBondedPrinterByNameAndLogsUnknownNames() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        connect()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Kitchen")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val sink = bluetoothSink()
        // The lowercase name matches the bonded device's capitalised name, so the lookup ignores
        // case. The next name matches no bonded device and is only logged.
        relay.send(data, "kitchen")
        host.await { sink.available() == data.size }
        assertArrayEquals(data, sink.readNBytes(data.size))

        relay.send(data, "Bar")
        awaitLog("Bluetooth printer not found: Bar")
    }

    @Test
    fun badMessagesAreLoggedAndTheServiceGoesOn() {
        connect()
        // The port is closed as soon as use returns, so connecting to it fails and produces the
        // print-failed line.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Each pair is a raw message and a fragment of the log line it must produce. Fragments
        // that end in a space are followed by detail text.
        val cases = listOf(
            """{"body":{"error":"denied","error_code":"403","error_description":"no access"}}""" to "Server error 403: no access",
            "not json" to "Bad message: ",
            """{"body":{"payload":"A","socket":"127.0.0.1:9"}}""" to "Payload is not base64",
            """{"body":{"payload":"AQI="}}""" to "No printer target in message",
            """{"body":{"payload":"AQI=","name":"default"}}""" to "No default printer saved",
            """{"body":{"payload":"AQI=","socket":"127.0.0.1:$closedPort"}}""" to "Print failed: ",
        )
        for ((message, line) in cases) {
            // Messages go straight over the relay's socket, so malformed text reaches the handler
            // unchanged. Each wait also shows that the service still handles the next message.
            relay.socket!!.send(message)
            host.await { line in log.last() }
        }
    }

    @Test
    fun lostConnectionReconnectsAfterTheBackoff() {
        connect()
        // A close from the relay side reaches onClosed, which schedules the first reconnect.
        relay.socket!!.close(1001, "going away")
        host.await { PrintService.serviceState.value == ServiceStatus.RECONNECTING }
        assertEquals(1, PrintService.retryCount.value)
        assertEquals("Disconnected, retrying", notificationText())
        assertTrue(log.last().endsWith("Reconnecting in 1 s (attempt 1)"))

        // attempt 0 waits 1000 to 1200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        // 999 ms is one short of the earliest delay, so the job must still be waiting. The 201 ms
        // added next brings the total to 1200, the latest delay, so the job must have run.
        assertTrue(service.reconnectJob.isActive)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201))
        assertFalse(service.reconnectJob.isActive)
        assertTrue(relay.logins.poll(5, SECONDS)!!.contains("\"acme\""))
        host.await { PrintService.serviceState.value == ServiceStatus.CONNECTED }
    }

    @Test
    fun backoffIsCappedAtSixtySecondsWithJitter() {
        connect()
        // Nine earlier attempts push the delay to the cap named in the test. The window 48 to 72
        // is 60 s minus or plus 20 percent.
        service.reconnectAttempts = 9
        PrintService.scheduleReconnect(service)
        // The delay is read back from the "in N s" text of the log line.
        val seconds = Regex("in (\\d+) s").find(log.last())!!.groupValues[1].toInt()
        assertTrue("$seconds", seconds in 48..72)
    }

    @Test
    fun stopClosesTheSocketAndStopsWithoutReconnecting() {
        connect()
        // The service object is kept because the controller is cleared once the service stops.
        val stopped = service
        app.startService(Intent(app, PrintService::class.java).setAction("com.calnorex.hiboulink.action.STOP"))
        host.pump()
        assertNull(host.controller)
        // The relay must see the socket closed with code 1000.
        assertEquals(1000, relay.closeCodes.poll(5, SECONDS))
        // The service's notification is removed, leaving none posted.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        assertEquals(ServiceStatus.STOPPED, PrintService.serviceState.value)
        assertTrue(log.last().endsWith("Service stopped"))
        // The sleep and second pump give a late reconnect time to appear. reconnectJob staying
        // null shows that none was scheduled.
        Thread.sleep(200)
        host.pump()
        assertNull(stopped.reconnectJob)
    }

    @Test
    fun emptyOrMalformedUrlStopsTheService() {
        // An empty URL and an unparsable one each make the service stop itself within the same
        // pump. At least one of them logs the connection-failed line.
        start(Settings(url = ""))
        assertNull(host.controller)
        start(Settings(url = "not a url"))
        assertNull(host.controller)
        assertTrue(log.any { it.contains("Connection failed: ") })
    }
}
