/*
 * Adapts a Storage into Kotlin property delegates, so a property reads from and writes to
 * storage.valueOrNull. When storage reports null, a read returns the given default instead.
 */
package cool.blaster.data.storage

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T : Any> storageProperty(
    storage: Storage<T>,
    defaultValue: T,
): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The default is returned but never written back, so storage stays empty until a setter
        // runs.
        return storage.valueOrNull ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        storage.valueOrNull = value
    }
}

fun <T : Any> storagePropertyNullable(
    storage: Storage<T>,
    defaultValue: T? = null,
): ReadWriteProperty<Any, T?> = object : ReadWriteProperty<Any, T?> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T? {
        // With the default left at null, an empty storage reads as null.
        return storage.valueOrNull ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        // Assigning null hands null to storage; if it then reports null, reads fall back to
        // defaultValue.
        storage.valueOrNull = value
    }
}
