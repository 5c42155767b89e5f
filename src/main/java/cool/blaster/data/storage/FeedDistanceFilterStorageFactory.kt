/*
 * Builds the JSON-backed preference storage for the feed's distance filter, first moving a
 * distance saved as an integer under an older key into it. invoke creates the storage over the
 * shared preferences and passes it to migratePref. migratePref reads the old key, deletes it and
 * writes the value into the storage. Once the key is removed, later calls migrate nothing.
 */
package cool.blaster.data.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.Gender
import cool.blaster.data.DataModule

object FeedDistanceFilterStorageFactory : () -> JsonPreferenceStorage<Int> {
    override fun invoke(): JsonPreferenceStorage<Int> {
        // Data migration for old keys
        val oldPrefKeys = arrayOf("search_distance")

        val storage = JsonPreferenceStorage<Int>(
            "feedDistanceFilterStorage",
            object : TypeToken<Int>() {}.type,
            DataModule.jsonSerializer,
            StorageModule.sharedPrefs,
        )

        // The returned value is not used, because migration has already written it into the
        // storage.
        StorageModule.sharedPrefs.migratePref<Int>(storage, *oldPrefKeys)

        return storage
    }

    // Migration:
    // Reads the value kept under the old keys, removes those keys and puts the value into the storage.
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> SharedPreferences.migratePref(
        storage: JsonPreferenceStorage<T>,
        vararg keys: String,
    ): T? {
        return keys.run {
            // Migration runs only when the old key exists in the shared preferences.
            if (isNotEmpty() && this@migratePref.contains(first())) {
                val firstKey = keys.first()
                val lastKey = keys.getOrNull(1) ?: ""
                when {
                    String::class.java.isAssignableFrom(T::class.java) -> {
                        getString(firstKey, null) as? T
                    }
                    // With T as Int, the reified class is the boxed Integer, so this branch
                    // matches once the String test has failed.
                    Int::class.javaObjectType.isAssignableFrom(T::class.java) -> {
                        // A stored -1 cannot be told apart from the default, so it gives null:
                        // nothing is migrated and the key stays. A stored 50 becomes 50 in the
                        // storage.
                        getInt(firstKey, -1).takeIf { it != -1 } as? T
                    }
                    object : TypeToken<Set<Gender>>() {}.rawType.isAssignableFrom(T::class.java) -> {
                        val value = getString(firstKey, null) ?: ""
                        DataModule.jsonSerializer.fromJson<Gender>(
                            value,
                            object : TypeToken<Gender>() {}.type
                        )?.let { setOf(it) } as? T
                    }
                    IntRange::class.java.isAssignableFrom(T::class.java) -> {
                        val from: Int = getInt(firstKey, -1)
                        val to: Int = getInt(lastKey, -1)
                        if (from == -1 || to == -1) null else IntRange(from, to) as T
                    }
                    else -> try {
                        val value = getString(firstKey, null) ?: ""
                        DataModule.jsonSerializer.fromJson<T>(
                            value,
                            object : TypeToken<T>() {}.type
                        )
                    } catch (e: Exception) {
                        null
                    }
                }
            } else {
                null
            }
        }?.also {
            edit {
                remove(keys.first())
                remove(keys.getOrNull(1) ?: "")
            }
            storage.valueOrNull = it
        }
    }
}
