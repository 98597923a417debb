/*
 * Builds the main screen from plain Android views inside the host given to MAIN. Six single-line
 * fields start with the saved settings. Save writes them back through SettingsRepo, Start starts
 * PrintService in the foreground, and Stop sends the service an intent that carries the stop
 * action. Two coroutines in the context's lifecycle scope keep the status line and the log text
 * matched to PrintService's flows and to LogBook.
 */
package unnamed

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calnorex.hiboulink.R
import com.calnorex.hiboulink.service.PrintService
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

object ComposableContent {
    /** The main screen: the settings form, Start and Stop, the service status and the log. */
    @JvmField
    val MAIN = ContentLambda { host ->
        val context = host.context
        val repo = SettingsRepo.get(context)
        val saved = repo.settings.value
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Each helper adds its view to the column when the view is made, so the call order sets
        // the screen order: six fields, then Save, Start and Stop.
        fun field(label: Int, value: String) = EditText(context).apply {
            hint = context.getString(label)
            setText(value)
            setSingleLine()
            column.addView(this)
        }
        fun button(label: Int, onClick: () -> Unit) = Button(context).apply {
            text = context.getString(label)
            setOnClickListener { onClick() }
            column.addView(this)
        }
        val url = field(R.string.label_url, saved.url)
        val account = field(R.string.label_account, saved.account)
        val id = field(R.string.label_id, saved.id)
        val user = field(R.string.label_user, saved.user)
        val key = field(R.string.label_key, saved.key)
        val printer = field(R.string.label_printer, saved.printerAddress)
        val service = Intent(context, PrintService::class.java)
        button(R.string.action_save) {
            // Only the URL and the printer address are trimmed. Account, id, user and key are
            // saved exactly as typed.
            repo.save(
                Settings(
                    url.text.toString().trim(), account.text.toString(), id.text.toString(),
                    user.text.toString(), key.text.toString(), printer.text.toString().trim(),
                )
            )
        }
        button(R.string.action_start) { context.startForegroundService(service) }
        button(R.string.action_stop) {
            // Intent(service) copies the start intent's target, so the stop request goes to the
            // same PrintService with only the action added.
            context.startService(Intent(service).setAction("com.calnorex.hiboulink.action.STOP"))
        }
        val status = TextView(context).also(column::addView)
        val log = TextView(context).also(column::addView)
        host.addView(ScrollView(context).apply { addView(column) })

        // The cast requires the context to implement LifecycleOwnerApi. Both collectors run inside
        // the scope it yields.
        val scope = LifecycleScopes.scopeOf(context as LifecycleOwnerApi)
        scope.launch {
            // combine emits again when either flow changes, so the status line always shows the
            // latest pair. For example, RECONNECTING and 3 are formatted together by the status
            // string.
            PrintService.serviceState.combine(PrintService.retryCount) { state, retries ->
                context.getString(R.string.status, state, retries)
            }.collect { status.text = it }
        }
        scope.launch { LogBook.get(context).lines.collect { log.text = it.joinToString("\n") } }
    }
}
