/*
 * Contract for one observable stored value, implemented in memory and in preferences.
 */
package cool.blaster.data.storage

import kotlinx.coroutines.flow.Flow

interface Storage<T : Any> {
    var valueOrNull: T?
    val lastUpdateTimeMillis: Long
    var value: T

    fun changes(): Flow<T?>
    fun changesNotNull(): Flow<T>
    fun clear()
}
