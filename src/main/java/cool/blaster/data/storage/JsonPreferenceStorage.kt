/*
 * Keeps one value as JSON in SharedPreferences under a fixed key, wrapped in Value together with
 * the time it was written. Setting valueOrNull writes or removes that entry and broadcasts the
 * value to changes collectors. Reads from prefs go through fetch, which parses the entry and feeds
 * the result back into valueOrNull while fetching is set, so the entry is not rewritten.
 */
package cool.blaster.data.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import cool.blaster.data.json.JsonSerializer
import cool.blaster.util.loge
import cool.blaster.util.parametrizedOf
import java.lang.reflect.Type
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterNotNull

class JsonPreferenceStorage<T : Any> constructor(
    private val key: String,
    private val typeOfValue: Type,
    private val jsonSerializer: JsonSerializer,
    private val prefs: SharedPreferences
) : Storage<T> {
    private val broadcastChannel = ConflatedBroadcastChannel<T?>()

    /**
     * True while fetch syncs valueOrNull from prefs, so the setter does not write the entry back.
     */
    private var fetching = false

    /**
     * Runs fetch during construction, so a stored entry is loaded and broadcast at once.
     * broadcastChannel and fetching are declared above because this call uses them.
     */
    override var valueOrNull: T? = fetch()?.value
        set(value) {
            field = value
            if (!fetching) update(value)
            broadcastChannel.trySend(value)
        }

    /**
     * Each read parses the entry again through fetch, which also refreshes valueOrNull and
     * broadcasts it. With no entry the result is 0.
     */
    override val lastUpdateTimeMillis: Long
        get() = fetch()?.lastUpdateTimeMillis ?: 0

    override var value: T
        get() = valueOrNull ?: error("storage is empty!")
        set(value) {
            valueOrNull = value
        }

    override fun changes(): Flow<T?> = broadcastChannel.asFlow()

    override fun changesNotNull(): Flow<T> = changes().filterNotNull()

    override fun clear() {
        valueOrNull = null
    }

    private fun update(o: T?) {
        if (o != null) {
            val value = Value(o, System.currentTimeMillis())

            prefs.edit {
                val type = object : TypeToken<T>() {}.type
                putString(
                    key,
                    jsonSerializer.toJson(value, type)
                )
            }
        } else {
            prefs.edit {
                remove(key)
            }
        }
    }

    private fun fetch(): Value<T>? {
        val json = prefs.getString(key, null)
        val value: Value<T>? = json?.let {
            return@let try {
                val type = Value::class.java.parametrizedOf(typeOfValue)
                jsonSerializer.fromJson<Value<T>>(json, type)
            } catch (t: Throwable) {
                loge(message = "fetch error. key: $key", throwable = t)
                // A malformed entry is removed from prefs through clear, which also broadcasts
                // null, and the storage then reads as empty.
                clear()
                null
            }
        }

        // This goes through the setter, which broadcasts but leaves the stored entry and its time
        // as they are.
        if (json != null) {
            fetching = true
            valueOrNull = value?.value
            fetching = false
        }
        return value
    }

    data class Value<out T>(
        val value: T,
        val lastUpdateTimeMillis: Long
    )

    companion object {
        /**
         * Takes the full generic type from the reified T, so fetch can rebuild a Value of, for
         * example, List<String>, which a bare class object could not describe.
         */
        inline fun <reified T : Any> of(
            key: String,
            jsonSerializer: JsonSerializer,
            prefs: SharedPreferences
        ): JsonPreferenceStorage<T> =
            JsonPreferenceStorage(key, object : TypeToken<T>() {}.type, jsonSerializer, prefs)
    }
}
