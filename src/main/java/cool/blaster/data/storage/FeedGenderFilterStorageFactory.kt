/*
 * Builds the JSON-backed preference storage for the feed's gender filter, first moving a single
 * gender saved as JSON under an older key into it as a one-element set. invoke creates the storage
 * over the shared preferences and passes it to migratePref. migratePref parses the old string,
 * wraps the result in a set, deletes the key and writes the set into the storage. After a
 * successful move the key is gone, so later calls leave the storage as it is.
 */
package cool.blaster.data.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.Gender
import cool.blaster.data.DataModule

object FeedGenderFilterStorageFactory : () -> JsonPreferenceStorage<Set<Gender>> {
    override fun invoke(): JsonPreferenceStorage<Set<Gender>> {
        // Data migration for old keys
        val oldPrefKeys = arrayOf("search_gender")

        // The TypeToken keeps the Set<Gender> element type, which erasure would drop from a plain
        // class.
        val storage = JsonPreferenceStorage<Set<Gender>>(
            "feedGenderFilterStorage",
            object : TypeToken<Set<Gender>>() {}.type,
            DataModule.jsonSerializer,
            StorageModule.sharedPrefs,
        )

        StorageModule.sharedPrefs.migratePref<Set<Gender>>(storage, *oldPrefKeys)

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
            if (isNotEmpty() && this@migratePref.contains(first())) {
                val firstKey = keys.first()
                val lastKey = keys.getOrNull(1) ?: ""
                when {
                    String::class.java.isAssignableFrom(T::class.java) -> {
                        getString(firstKey, null) as? T
                    }
                    Int::class.javaObjectType.isAssignableFrom(T::class.java) -> {
                        getInt(firstKey, -1).takeIf { it != -1 } as? T
                    }
                    // For Set<Gender>, T::class.java is the erased Set class, so this branch
                    // matches ahead of the IntRange and generic branches.
                    object : TypeToken<Set<Gender>>() {}.rawType.isAssignableFrom(T::class.java) -> {
                        val value = getString(firstKey, null) ?: ""
                        // The old value is parsed as one Gender, not as a set. For example, a
                        // stored single gender becomes a set holding just that gender. A null
                        // parse leaves the key in place.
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
