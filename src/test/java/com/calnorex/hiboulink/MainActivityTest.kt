/*
 * Checks the start-up rule, the activity's setup and the main screen under Robolectric. The tests
 * share process-wide state: SettingsRepo and LogBook instances tied to the application, and
 * PrintService's status flows. The screen test sets those flows and then resets them, so later
 * tests start from STOPPED and zero retries. ServiceHost actually runs a service wherever a test
 * needs one started.
 */
package com.calnorex.hiboulink

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calnorex.hiboulink.service.PrintService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Check
import unnamed.ComposeHostView
import unnamed.ServiceStatus
import unnamed.Settings
import unnamed.SettingsRepo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.content() = findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun appStartRunsThePrintServiceOnlyWithASavedUrl() {
        // Idling lets the first start-up job finish. With nothing saved, it must start no service.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        SettingsRepo.get(app).save(Settings("ws://127.0.0.1:1/"))
        // onCreate is called again by hand, so start-up runs once more and now finds a saved URL.
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun activityHostsTheScreenAndAsksForNotifications() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val host = activity.content().getChildAt(0) as ComposeHostView
        val decor = activity.window.decorView
        // Each view-tree owner tag on the decor view must be the activity itself.
        for (id in listOf(R.id.view_tree_lifecycle_owner, R.id.view_tree_view_model_store_owner, R.id.view_tree_saved_state_registry_owner)) {
            assertSame(activity, decor.getTag(id))
        }
        // A second onCreate must keep the same single host view rather than add another.
        activity.onCreate(null)
        assertSame(host, activity.content().getChildAt(0))
        assertEquals(1, activity.content().childCount)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Granting the permission must not deliver the result yet. callback.result stays null
        // until the activity is started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val callback = activity.activityResultRegistry.keyToLifecycleContainers.values.first().observers.single().callback as Check
        assertNull(callback.result)
        controller.start()
        assertEquals(true, callback.result)
    }

    @Test
    fun screenSavesStartsStopsAndShowsStatusAndLog() {
        SettingsRepo.get(app).save(Settings("ws://saved/", "acme", "7", "bob", "k"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.content().tree()
        val fields = views.filterIsInstance<EditText>()
        val button = { label: String -> views.filterIsInstance<Button>().single { it.text == label } }
        // Exactly two plain TextViews exist, status and then log. The exact class check leaves out
        // EditText and Button, which extend TextView.
        val (status, log) = views.filter { it.javaClass == TextView::class.java }.map { it as TextView }
        // The printer address was not saved, so the sixth field is empty.
        assertEquals(listOf("ws://saved/", "acme", "7", "bob", "k", ""), fields.map { it.text.toString() })

        fields[0].setText("")
        fields[5].setText("00:11:22:33:44:55")
        button("Save").performClick()
        // The cleared URL is saved as an empty string, and trim leaves the typed address
        // unchanged.
        assertEquals(Settings("", "acme", "7", "bob", "k", "00:11:22:33:44:55"), SettingsRepo.get(app).settings.value)

        shadowOf(app).clearStartedServices()
        button("Start").performClick()
        assertEquals(PrintService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        val host = ServiceHost(app)
        // pump runs the start. With an empty URL now saved, the service stops itself at once, so
        // the controller is null and the status and log show a start followed by a stop.
        host.pump()
        assertNull(host.controller)
        assertTrue(status.text.startsWith("Status: STOPPED"))
        assertTrue(log.text.contains("Service started") && log.text.endsWith("Service stopped"))

        PrintService.serviceStateFlow.value = ServiceStatus.RECONNECTING
        PrintService.retryCountFlow.value = 3
        // Idling lets the status collector receive both values before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Status: RECONNECTING (retries: 3)", status.text)
        // The shared flows are reset so that later tests see the initial state.
        PrintService.serviceStateFlow.value = ServiceStatus.STOPPED
        PrintService.retryCountFlow.value = 0

        button("Stop").performClick()
        // Stop goes through startService with the stop action, so it shows up as the next started
        // service.
        assertEquals("com.calnorex.hiboulink.action.STOP", shadowOf(app).nextStartedService.action)
    }
}
