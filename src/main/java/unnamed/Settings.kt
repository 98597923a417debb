/*
 * Holds the six connection settings, stores them and lets the service follow changes. SettingsRepo
 * reads SharedPreferences once, at construction, into a StateFlow. save writes all six keys and
 * then publishes the value, so readers see it without reloading. SettingsCollector copies each
 * emitted Settings onto the service's config.
 */
package unnamed

import android.content.Context
import com.calnorex.hiboulink.service.PrintService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class Settings(
    val url: String = "",
    val account: String = "",
    val id: String = "",
    val user: String = "",
    val key: String = "",
    val printerAddress: String = "",
)

/** The saved settings, one per process, kept in SharedPreferences. */
class SettingsRepo private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        Settings(
            prefs.getString("url", "")!!,
            prefs.getString("account", "")!!,
            prefs.getString("id", "")!!,
            prefs.getString("user", "")!!,
            prefs.getString("key", "")!!,
            prefs.getString("printerAddress", "")!!,
        )
    )
    val settings: StateFlow<Settings> = state

    fun save(settings: Settings) {
        // apply finishes the disk write in the background, while the flow below is updated at
        // once. The screen and the service therefore see new values before the write completes.
        prefs.edit()
            .putString("url", settings.url)
            .putString("account", settings.account)
            .putString("id", settings.id)
            .putString("user", settings.user)
            .putString("key", settings.key)
            .putString("printerAddress", settings.printerAddress)
            .apply()
        state.value = settings
    }

    companion object {
        @Volatile private var instance: SettingsRepo? = null

        fun get(context: Context): SettingsRepo = synchronized(this) {
            val app = context.applicationContext
            // A cached repository is reused only while its application context is the same object.
            // Otherwise a new one, read fresh from prefs, replaces it.
            instance?.takeIf { it.context === app } ?: SettingsRepo(app).also { instance = it }
        }
    }
}

/** Keeps the service's copy of the settings current. */
class SettingsCollector(val kind: Int, val service: PrintService) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        service.config = value
    }
}
