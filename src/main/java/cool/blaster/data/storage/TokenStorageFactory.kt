/*
 * Builds the JSON-backed token storage under "tokenStorage" in the shared preferences. While
 * building it, a string stored under the legacy key "auth_token" is moved into it. The legacy
 * entry is removed, and the value is then saved through this storage's setter.
 */
package cool.blaster.data.storage

import androidx.core.content.edit

import cool.blaster.data.DataModule

import com.google.gson.reflect.TypeToken

internal object TokenStorageFactory : () -> JsonPreferenceStorage<String> {

    override fun invoke(): JsonPreferenceStorage<String> {
        return JsonPreferenceStorage<String>(
            key = "tokenStorage",
            typeOfValue = object : TypeToken<String>() {}.type,
            jsonSerializer = DataModule.jsonSerializer,
            prefs = StorageModule.sharedPrefs,
        ).apply {

            // Moves a token saved under the legacy key into this storage
            val keys = arrayOf("auth_token")
            if (StorageModule.sharedPrefs.contains(keys.first())) {
                val key = keys.first()
                // keys has one element, so getOrNull(1) yields null and the elvis supplies the
                // fallback.
                val secondKey = keys.getOrNull(1) ?: ""
                val value = StorageModule.sharedPrefs.getString(key, null)
                // If no string is read, the legacy entry stays and nothing is migrated.
                if (value != null) {
                    StorageModule.sharedPrefs.edit {
                        remove(key)
                        remove(secondKey)
                    }
                    // Saving through valueOrNull writes the token under the new key in this
                    // storage's JSON form.
                    valueOrNull = value
                }
            }
        }
    }
}
