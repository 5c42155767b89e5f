/*
 * Reified extension wrappers build the Type from an anonymous TypeToken subclass, so callers can
 * write fromJson<List<Foo>>(s) without passing a Type.
 */
@file:JvmName("JsonSerializerKt")

package cool.blaster.data.json

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

inline fun <reified T> JsonSerializer.fromJson(element: JsonElement?): T? {
    return fromJson(element, object : TypeToken<T>() {}.type)
}

inline fun <reified T> JsonSerializer.fromJson(s: String?): T? {
    return fromJson(s, object : TypeToken<T>() {}.type)
}

inline fun <reified T> JsonSerializer.toJson(o: T): String {
    return toJson<T>(o, object : TypeToken<T>() {}.type)
}
