/*
 * Keeps a bounded in-memory log that is also written to Android's Log. append stamps each line
 * with the local time and publishes a new list, so collectors redraw on every line. get returns
 * the shared instance and rebuilds it only when the application context differs.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The service's log, one per process: the newest [MAX_LINES] time-stamped lines. */
class LogBook private constructor(private val context: Context) {
    private val state = MutableStateFlow(emptyList<String>())
    val lines: StateFlow<List<String>> = state

    fun append(line: String) {
        Log.i("HibouLink", line)
        val stamped = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "  " + line
        // update retries if another writer got in first, so no line is lost. takeLast trims from
        // the front: with 200 lines stored, a new line drops the oldest one.
        state.update { (it + stamped).takeLast(MAX_LINES) }
    }

    companion object {
        const val MAX_LINES = 200
        @Volatile private var instance: LogBook? = null

        fun get(context: Context): LogBook = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: LogBook(app).also { instance = it }
        }
    }
}
