/*
 * Runs at app start. first() takes the current settings, and only a non-empty URL leads to
 * startForegroundService for PrintService. An empty URL starts nothing, and invoke always returns
 * Unit.
 */
package unnamed

import android.app.Application
import android.content.Intent
import com.calnorex.hiboulink.service.PrintService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.first

/** The app's start-up work: with a server URL saved, the print service starts in the foreground. */
class StartupJob(
    val app: Application,
    completion: Continuation<*>?,
    val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        if (SettingsRepo.get(app).settings.first().url.isNotEmpty()) {
            app.startForegroundService(Intent(app, PrintService::class.java))
        }
        return Unit
    }
}
