/*
 * Declares the app's named key-value stores, each created lazily on first access. Most are
 * persisted as JSON in the default SharedPreferences through jsonStorage, which builds a
 * JsonPreferenceStorage with the value type captured by a TypeToken. jsonStorage then runs
 * migratePrefOf, which copies a value saved under older keys into the new store. Migration happens
 * only when such keys are passed.
 */
package cool.blaster.data.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.ConfigResponse
import cool.blaster.api.data.Gender
import cool.blaster.api.data.GiftData
import cool.blaster.api.data.InAppCurrency
import cool.blaster.api.data.ProductData
import cool.blaster.api.data.TaskData
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserData
import cool.blaster.app.Application
import cool.blaster.api.data.stream.StreamListResponse
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.data.DataModule
import cool.blaster.ui.main.MainPage
import kotlin.ranges.IntRange

object StorageModule {

    /**
     * Lazy, so Application.context must be set before any storage is first used.
     */
    internal val sharedPrefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(Application.context) }

    val tokenStorage: Storage<String> by lazy { jsonStorage<String>("tokenStorage") }
    val userStorage: Storage<UserData> by lazy { jsonStorage<UserData>("userStorage") }
    val balanceStorage: Storage<UserBalance> by lazy { jsonStorage<UserBalance>("balanceStorage") }

    val feedGenderFilterStorage: Storage<Set<Gender>> by lazy { jsonStorage<Set<Gender>>("feedGenderFilterStorage") }
    val feedAgeRangeFilterStorage: Storage<IntRange> by lazy { jsonStorage<IntRange>("feedAgeRangeFilterStorage") }
    val feedDistanceFilterStorage: Storage<Int> by lazy { jsonStorage<Int>("feedDistanceFilterStorage") }
    val isFeedFiltersShowcaseShowedStorage: Storage<Boolean> by lazy { jsonStorage<Boolean>("isFeedFiltersShowcaseShowedStorage") }
    val isStreamTutorialSeen: Storage<Boolean> by lazy { jsonStorage<Boolean>("isStreamTutorialSeen") }

    val storeGiftsStorage: Storage<List<GiftData>> by lazy { jsonStorage<List<GiftData>>("storeGiftsStorage") }
    val storeTasksStorage: Storage<List<TaskData>> by lazy { jsonStorage<List<TaskData>>("storeTasksStorage") }
    val storeProductsStorage: Storage<List<ProductData>> by lazy { jsonStorage<List<ProductData>>("storeProductsStorage") }
    val storeInAppCurrenciesStorage: Storage<List<InAppCurrency>> by lazy { jsonStorage<List<InAppCurrency>>("storeInAppCurrenciesStorage") }

    val streamFeedStorage: Storage<StreamListResponse> by lazy { jsonStorage<StreamListResponse>("streamFeedStorage") }
    val currentStreamViewersStorage: Storage<StreamViewersData> by lazy { InMemoryStorage() }

    val mainTabsLastTabStorage: Storage<MainPage> by lazy { jsonStorage<MainPage>("mainTabsLastTabStorage") }

    val configStorage: Storage<ConfigResponse> by lazy { jsonStorage<ConfigResponse>("configStorage") }

    /**
     * name becomes the preference key of the new store. Any extra keys are older preference names
     * read once, when the store is created. A value found under them is written through
     * valueOrNull.
     */
    private inline fun <reified T : Any> jsonStorage(name: String, vararg keys: String): JsonPreferenceStorage<T> {
        return JsonPreferenceStorage<T>(
            key = name,
            typeOfValue = object : TypeToken<T>() {}.type,
            jsonSerializer = DataModule.jsonSerializer,
            prefs = sharedPrefs,
        ).apply {
            migratePrefOf<T>(keys) { valueOrNull = it }
        }
    }

    // Moves a value kept under older preference keys into the new storage and removes those keys.
    private inline fun <reified T : Any> migratePrefOf(keys: Array<out String>, function: (T) -> Unit) {
        // Presence is checked only on the first old key. The IntRange branch also reads a second
        // key, but only after this check passes.
        if (keys.isNotEmpty() && sharedPrefs.contains(keys.first())) {
            val result: Any? = when (T::class) {
                String::class -> sharedPrefs.getString(keys.first(), null)
                // -1 marks a missing value here, so a real stored -1 counts as absent and its key
                // is left in place.
                Int::class -> sharedPrefs.getInt(keys.first(), -1).takeIf { it != -1 }
                IntRange::class -> {
                    val min = sharedPrefs.getInt(keys.first(), -1)
                    // With keys ("a", "b") holding 18 and 30, this yields 18..30. If the second
                    // key is missing, getOrNull gives "", that lookup returns the -1 default, and
                    // the result is null.
                    val max = sharedPrefs.getInt(keys.getOrNull(1) ?: "", -1)
                    if (min != -1 && max != -1) min..max else null
                }
                // Any Set type is read as a single JSON Gender under the old key and wrapped in a
                // one-element set.
                Set::class -> {
                    val value = DataModule.jsonSerializer.fromJson<Gender>(
                        sharedPrefs.getString(keys.first(), null) ?: "",
                        object : TypeToken<Gender>() {}.type,
                    )
                    value?.let { setOf(value) }
                }
                else -> try {
                    // Other types are decoded from the old JSON string. A parse error gives null,
                    // so nothing is migrated or removed and store creation does not fail.
                    DataModule.jsonSerializer.fromJson<Any>(
                        sharedPrefs.getString(keys.first(), null) ?: "",
                        object : TypeToken<T>() {}.type,
                    )
                } catch (_: Exception) {
                    null
                }
            }
            // Old keys are removed only after a value was read. Removing a second key that was
            // never set changes nothing.
            if (result != null) {
                sharedPrefs.edit()
                    .remove(keys.first())
                    .remove(keys.getOrNull(1) ?: "")
                    .apply()
                function(result as T)
            }
        }
    }
}
