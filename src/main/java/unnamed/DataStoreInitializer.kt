/*
 * Runs a suspending transform on the current datasource value while holding lock. It writes to
 * storage and publishes the result only when the value changed. Once the shared
 * initializationComplete flag is set, every call fails with IllegalStateException.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class DataStoreInitializer<T>(
    private val lock: Mutex,
    private val initializationComplete: FlagHolder,
    private val datasource: MutableStateFlow<T>,
    private val storage: LocalDataStore<T>
) {
    suspend fun updateData(transform: suspend (T) -> T): T {
        lock.lock()
        try {
            check(!initializationComplete.flag) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }

            val curData = datasource.value
            val newData = transform(curData)

            // The result is compared with datasource.value rather than curData, so a transform
            // that returns an equal value causes no storage write.
            if (newData != datasource.value) {
                storage.writeData(newData, false)
                datasource.value = newData
            }

            return datasource.value
        } finally {
            lock.unlock(null)
        }
    }
}
