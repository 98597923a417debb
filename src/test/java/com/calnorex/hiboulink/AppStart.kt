/*
 * Runs the whole app and reports what it does. The order inside the loop matters. pump comes
 * first, so that a service requested by Start is created or ended. Idling then advances the main
 * looper's timers and coroutines by 50 ms. Only after that are LogBook and the status flows read
 * and echoed. Real time passes too, through the sleep, so socket threads can make progress.
 */
package com.calnorex.hiboulink

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.calnorex.hiboulink.service.PrintService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.LogBook

/**
 * The start command, not a test: starts the app as a phone would, with Robolectric as the host.
 * -Dhibou.url (and .account, .id, .user, .key, .printer) are typed into the screen, then Save and
 * Start are pressed; -Dhibou.tcpPrinter=PORT plays a raw TCP printer on that loopback port.
 * It prints the log and status as they come for -Dhibou.seconds (20), then draws target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class AppStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("hibou.tcpPrinter")?.let { port ->
            val printer = ServerSocket(port.toInt(), 5, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                // Each connection is read until the peer closes it, printed as one string and
                // closed by use. Connections are served one at a time.
                while (true) printer.accept().use { println("printer: ${String(it.getInputStream().readBytes())}") }
            }
        }
        val host = ServiceHost(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.tree()
        // single fails if no button or more than one button has the label, so a renamed button
        // ends the run.
        val button = { label: String -> views.filterIsInstance<Button>().single { it.text == label } }
        System.getProperty("hibou.url")?.let { url ->
            val given = listOf(url) + listOf("account", "id", "user", "key", "printer").map { System.getProperty("hibou.$it", "") }
            // zip pairs fields and values in screen order and stops at the shorter list, so the
            // six fields get the URL, account, id, user, key and printer.
            views.filterIsInstance<EditText>().zip(given).forEach { (field, value) -> field.setText(value) }
            button("Save").performClick()
            button("Start").performClick()
        }
        var shown = 0
        var status = ""
        // Seconds become milliseconds; the default of 20 gives an end 20000 ms from now.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("hibou.seconds", "20").toLong()
        while (System.currentTimeMillis() < end) {
            host.pump()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val lines = LogBook.get(app).lines.value
            // shown holds the size seen on the last pass, so each new line prints once while the
            // log grows.
            lines.drop(shown).forEach(::println)
            shown = lines.size
            val now = "status: ${PrintService.serviceState.value}, retries: ${PrintService.retryCount.value}"
            // A status line is printed only when its text changes.
            if (now != status) println(now)
            status = now
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers set
        // on the class.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        // A service still running at the end is destroyed. controller is null if the service
        // already stopped itself.
        host.controller?.destroy()
    }
}
