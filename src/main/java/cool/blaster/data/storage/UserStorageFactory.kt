/*
 * Builds the JSON-backed user storage under "userStorage" in the shared preferences. On creation,
 * it moves a UserData saved as JSON under the legacy key "user" into it. The legacy string is
 * parsed with the shared serializer. Only a non-null result removes the old entries and saves the
 * user through the new storage.
 */
package cool.blaster.data.storage

import androidx.core.content.edit

import cool.blaster.api.data.UserData
import cool.blaster.data.DataModule

import com.google.gson.reflect.TypeToken

internal object UserStorageFactory : () -> JsonPreferenceStorage<UserData> {

    override fun invoke(): JsonPreferenceStorage<UserData> {
        return JsonPreferenceStorage<UserData>(
            key = "userStorage",
            typeOfValue = object : TypeToken<UserData>() {}.type,
            jsonSerializer = DataModule.jsonSerializer,
            prefs = StorageModule.sharedPrefs,
        ).apply {

            // Moves a user saved as JSON under the legacy key into this storage
            val keys = arrayOf("user")
            if (StorageModule.sharedPrefs.contains(keys.first())) {
                val key = keys.first()
                val secondKey = keys.getOrNull(1) ?: ""
                val value: UserData? = try {
                    // A missing string is passed to the serializer as "" rather than null.
                    DataModule.jsonSerializer.fromJson(
                        StorageModule.sharedPrefs.getString(key, null) ?: "",
                        object : TypeToken<UserData>() {}.type,
                    )
                } catch (e: Exception) {
                    // Any parse exception is swallowed, which leaves the legacy entry in place and
                    // the new storage untouched.
                    null
                }
                if (value != null) {
                    StorageModule.sharedPrefs.edit {
                        remove(key)
                        remove(secondKey)
                    }
                    // Saving goes through this storage's setter, so the user is stored under
                    // "userStorage".
                    valueOrNull = value
                }
            }
        }
    }
}
