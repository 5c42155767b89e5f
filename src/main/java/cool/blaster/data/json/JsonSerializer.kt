/*
 * Abstracts JSON conversion by explicit Type, so generic targets keep their type arguments;
 * parsing may return null.
 */
package cool.blaster.data.json

import com.google.gson.JsonElement
import java.lang.reflect.Type

interface JsonSerializer {

    fun <T> toJson(o: T, typeOffT: Type): String

    fun <T> fromJson(s: String?, typeOffT: Type): T?

    fun <T> fromJson(element: JsonElement?, typeOffT: Type): T?
}
