/*
 * Holds one value in memory. Each assignment through valueOrNull, value or clear records the time
 * and pushes the new value, null included, to a conflated channel that changes exposes as a flow.
 */
package cool.blaster.data.storage

import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterNotNull

class InMemoryStorage<T : Any> : Storage<T> {
    @Volatile
    override var valueOrNull: T? = null
        @Synchronized get
        @Synchronized set(value) {
            field = value
            lastUpdateTimeMillis = System.currentTimeMillis()
            broadcastChannel.trySend(value)
        }

    /**
     * Conflated, so a new collector first receives only the latest value, which is null until
     * something is set.
     */
    private val broadcastChannel = ConflatedBroadcastChannel<T?>(valueOrNull)

    override var lastUpdateTimeMillis: Long = 0

    override var value: T
        @Synchronized get() = valueOrNull ?: error("storage is empty!")
        @Synchronized set(value) {
            valueOrNull = value
        }

    override fun changes(): Flow<T?> = broadcastChannel.asFlow()

    override fun changesNotNull(): Flow<T> = changes().filterNotNull()

    @Synchronized
    override fun clear() {
        valueOrNull = null
    }
}
