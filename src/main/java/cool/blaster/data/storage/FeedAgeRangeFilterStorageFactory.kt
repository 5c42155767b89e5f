/*
 * Builds the JSON-backed preference storage for the feed's age range filter, first moving an age
 * range saved under two older integer keys into it. invoke creates the storage over the shared
 * preferences and hands it to migratePref. migratePref reads both old keys, builds an IntRange,
 * deletes those keys and writes the range into the storage. Once the old keys are gone, later
 * calls find nothing to migrate and return the storage as it is.
 */
package cool.blaster.data.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.Gender
import cool.blaster.data.DataModule

object FeedAgeRangeFilterStorageFactory : () -> JsonPreferenceStorage<IntRange> {
    override fun invoke(): JsonPreferenceStorage<IntRange> {
        // Data migration for old keys
        val oldPrefKeys = arrayOf("search_age_from", "search_age_to")

        // The storage is created before migration so the migrated value can be written into it.
        // Every call makes a new instance.
        val storage = JsonPreferenceStorage<IntRange>(
            "feedAgeRangeFilterStorage",
            object : TypeToken<IntRange>() {}.type,
            DataModule.jsonSerializer,
            StorageModule.sharedPrefs,
        )

        StorageModule.sharedPrefs.migratePref<IntRange>(storage, *oldPrefKeys)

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
            // Only the first key decides whether migration runs. Without "search_age_from",
            // nothing is read or removed.
            if (isNotEmpty() && this@migratePref.contains(first())) {
                val firstKey = keys.first()
                val lastKey = keys.getOrNull(1) ?: ""
                // The first matching branch wins, tested against the reified class of T. For
                // IntRange, only the range branch matches.
                when {
                    String::class.java.isAssignableFrom(T::class.java) -> {
                        getString(firstKey, null) as? T
                    }
                    Int::class.javaObjectType.isAssignableFrom(T::class.java) -> {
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
                        // Example: from 18 and to 30 give 18..30. A missing "search_age_to" reads
                        // as -1 and gives null.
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
