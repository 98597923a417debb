// Stand-in for androidx lifecycle, activity, activity-result, saved-state and core (compat)
// pieces: a lifecycle the owners drive, its scope, and the permission-request path.
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.view.View
import com.calnorex.hiboulink.R
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

enum class LifecycleStage { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

enum class LifecycleEvent(val state: LifecycleStage) {
    ON_CREATE(LifecycleStage.CREATED),
    ON_START(LifecycleStage.STARTED),
    ON_RESUME(LifecycleStage.RESUMED),
    ON_PAUSE(LifecycleStage.STARTED),
    ON_STOP(LifecycleStage.CREATED),
    ON_DESTROY(LifecycleStage.DESTROYED),
}

interface LifecycleOwnerApi {
    val lifecycle: LifecycleTracker
}

class LifecycleTracker {
    @JvmField var currentState = LifecycleStage.INITIALIZED
    private val observers = CopyOnWriteArrayList<(LifecycleEvent) -> Unit>()

    /** Runs on the main thread and is cancelled when the lifecycle reaches DESTROYED. */
    val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope ->
            addObserver { if (it == LifecycleEvent.ON_DESTROY) scope.cancel() }
        }
    }

    /**
     * A new observer receives only later events. androidx's LifecycleRegistry first replays events
     * to bring a new observer up to the current state.
     */
    fun addObserver(observer: (LifecycleEvent) -> Unit) {
        observers += observer
    }

    fun handle(event: LifecycleEvent) {
        currentState = event.state
        for (observer in observers) observer(event)
    }
}

object LifecycleScopes {
    @JvmStatic fun scopeOf(owner: LifecycleOwnerApi) = owner.lifecycle.scope
}

class ServiceLifecycleDispatcher(owner: LifecycleOwnerApi) {
    @JvmField val registry = LifecycleTracker()

    fun dispatch(event: LifecycleEvent) = registry.handle(event)
}

class CompatStateProvider(val activity: Activity)

class StateRegistry(val owner: LifecycleOwnerApi) {
    /** Controller and registry are one object. */
    @JvmField val savedStateRegistry: Any = this
    private val providers = LinkedHashMap<String, CompatStateProvider>()

    fun registerProvider(key: String, provider: CompatStateProvider) {
        providers[key] = provider
    }
}

class CompatContextListener(val activity: Activity) {
    fun onContextAvailable(context: Context) {}
}

class PermissionContract(val kind: Int) {
    fun parseResult(grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
}

class ObserverContainer(@JvmField val lifecycle: LifecycleTracker) {
    @JvmField val observers = ArrayList<ResultObserver>()
}

class ResultRegistry(private val activity: Activity) {
    @JvmField val keyToLifecycleContainers = LinkedHashMap<String, ObserverContainer>()
    private val keyToRequestCode = HashMap<String, Int>()
    val keyToCallbacks = HashMap<String, ResultObserver>()
    val pendingResults = HashMap<String, IntArray>()

    fun registerKey(key: String) {
        // Codes here count up from 0x10000 in order of registration, while androidx's
        // ActivityResultRegistry picks a random code at or above 0x10000.
        keyToRequestCode.getOrPut(key) { 0x10000 + keyToRequestCode.size }
    }

    fun launch(key: String, permission: String) =
        activity.requestPermissions(arrayOf(permission), keyToRequestCode.getValue(key))

    /** Delivers to a started callback, or keeps the result until one is started. */
    fun dispatchResult(requestCode: Int, grantResults: IntArray): Boolean {
        val key = keyToRequestCode.entries.firstOrNull { it.value == requestCode }?.key ?: return false
        keyToCallbacks[key]?.deliver(grantResults) ?: pendingResults.put(key, grantResults)
        return true
    }
}

class ResultObserver(
    val registry: ResultRegistry,
    val key: String,
    val callback: (Any?) -> Unit,
    val contract: PermissionContract,
) : (LifecycleEvent) -> Unit {
    /**
     * ON_DESTROY is ignored, so the key stays registered. androidx unregisters the launcher when
     * its lifecycle is destroyed.
     */
    override fun invoke(event: LifecycleEvent) {
        if (event == LifecycleEvent.ON_START) {
            registry.keyToCallbacks[key] = this
            registry.pendingResults.remove(key)?.let(::deliver)
        } else if (event == LifecycleEvent.ON_STOP) {
            registry.keyToCallbacks.remove(key)
        }
    }

    fun deliver(grantResults: IntArray) = callback(contract.parseResult(grantResults))
}

class ResultLauncher(val registry: ResultRegistry, val key: String, val contract: PermissionContract, val flags: Int) {
    fun launch(input: String) = registry.launch(key, input)
}

open class CompatActivity : Activity(), LifecycleOwnerApi {
    @JvmField val lifecycleRegistry = LifecycleTracker()
    @JvmField val savedStateRegistryController = StateRegistry(this)
    @JvmField val activityResultRegistry = ResultRegistry(this)
    @JvmField val nextLocalRequestCode = AtomicInteger()
    private val contextListeners = ArrayList<CompatContextListener>()
    override val lifecycle get() = lifecycleRegistry

    fun addOnContextAvailableListener(listener: CompatContextListener) {
        contextListeners += listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        for (listener in contextListeners) listener.onContextAvailable(this)
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handle(LifecycleEvent.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handle(LifecycleEvent.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handle(LifecycleEvent.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handle(LifecycleEvent.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handle(LifecycleEvent.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handle(LifecycleEvent.ON_DESTROY)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!activityResultRegistry.dispatchResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

private fun findTag(view: View, id: Int): Any? {
    var current: View? = view
    while (current != null) {
        current.getTag(id)?.let { return it }
        current = current.parent as? View
    }
    return null
}

object ResultHelper {
    @JvmStatic fun findLifecycleOwner(view: View) = findTag(view, R.id.view_tree_lifecycle_owner)
}

object ViewTreeModelStores {
    @JvmStatic fun findOwner(view: View) = findTag(view, R.id.view_tree_view_model_store_owner)
}

object ViewTreeStateRegistries {
    @JvmStatic fun findOwner(view: View) = findTag(view, R.id.view_tree_saved_state_registry_owner)
}

object Permissions {
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)
}

object ForegroundCompat {
    @JvmStatic
    fun startForeground(service: Service, notification: Notification) =
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
}

object NotificationApi29 {
    @JvmStatic fun setContextualActions(builder: Notification.Builder) {
        builder.setAllowSystemGeneratedContextualActions(true)
    }

    @JvmStatic fun setBubbleMetadata(builder: Notification.Builder) {
        builder.setBubbleMetadata(null)
    }
}

object NotificationApi36 {
    /** API 36 adds nothing that this notification sets. */
    @JvmStatic fun applyDefaults(builder: Notification.Builder) {}
}
