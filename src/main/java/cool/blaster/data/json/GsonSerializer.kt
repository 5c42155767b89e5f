/*
 * Implements JsonSerializer by delegating to the supplied Gson instance; serialization lets
 * exceptions propagate, while both parse methods log and print any exception and return null, so a
 * failed parse looks like a null result.
 */
package cool.blaster.data.json

import com.google.gson.Gson
import com.google.gson.JsonElement
import cool.blaster.util.loge
import java.lang.reflect.Type

class GsonSerializer(private val gson: Gson) : JsonSerializer {

    override fun <T> toJson(o: T, typeOffT: Type): String {
        return gson.toJson(o, typeOffT)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> fromJson(s: String?, typeOffT: Type): T? {
        return try {
            gson.fromJson(s, typeOffT)
        } catch (e: Exception) {
            loge("error while parse json", e)
            e.printStackTrace()
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> fromJson(element: JsonElement?, typeOffT: Type): T? {
        return try {
            gson.fromJson(element, typeOffT)
        } catch (e: Exception) {
            loge("error while parse json", e)
            e.printStackTrace()
            null
        }
    }

}
