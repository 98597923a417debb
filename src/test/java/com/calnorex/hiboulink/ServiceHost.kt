/*
 * Gives tests the system's service handling. pump first runs the main thread's pending work, then
 * delivers every queued start intent to one PrintService controller that is created when first
 * needed. Once the service has stopped itself, pump destroys it. await repeats pump with short
 * sleeps until a condition holds.
 */
package com.calnorex.hiboulink

import android.app.Application
import android.os.Looper
import com.calnorex.hiboulink.service.PrintService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays the system's part for the app under Robolectric: runs the PrintService it starts and ends it once it stops itself. */
class ServiceHost(private val app: Application) {
    var controller: ServiceController<PrintService>? = null
    private var startId = 0

    fun pump() {
        // Idling first lets posted work, such as the effects of a Start click, queue its intents
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Later intents reuse the existing controller, so create runs once and each further
            // intent becomes another start command on the same instance.
            val service = controller ?: Robolectric.buildService(PrintService::class.java, intent).create()
            controller = service
            // startId counts across all calls: 1 for the first command, 2 for the next, and so on.
            service.withIntent(intent).startCommand(0, ++startId)
        }
        val service = controller ?: return
        // The stop check runs after every intent has been delivered, so a stop request and the
        // resulting stopSelf end the service within the same pump.
        if (shadowOf(service.get()).isStoppedBySelf) {
            service.destroy()
            controller = null
        }
    }

    /** Pumps until the condition holds, for at most five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            pump()
            if (condition()) return
            // The condition is tested before the deadline, so a condition that becomes true late
            // still passes. Otherwise check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}

/** This view and those below it, top to bottom. */
fun android.view.View.tree(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
