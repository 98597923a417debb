package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class DataStoreInitializer<T>(
    private val initTasksList: Mutex,
    private val actualInitDataDuringInitialization: FlagHolder,
    private val datasource: MutableStateFlow<T>,
    private val storage: LocalDataStore<T>
) {
    suspend fun updateData(transform: suspend (T) -> T): T {
        initTasksList.lock()
        try {
            check(!actualInitDataDuringInitialization.flag) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }

            val curData = datasource.value
            val newData = transform(curData)

            if (newData != datasource.value) {
                storage.writeData(newData, false)
                datasource.value = newData
            }

            return datasource.value
        } finally {
            initTasksList.unlock(null)
        }
    }
}
