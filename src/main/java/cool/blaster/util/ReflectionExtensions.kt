/*
 * Gson TypeToken helpers that capture reified generic types and build parameterized types such as
 * a list of a given element type.
 */
package cool.blaster.util

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

inline fun <reified T> genericTypeOf(): Type = object : TypeToken<T>() {}.type
inline fun <reified T> genericClassOf(): Class<in T> = object : TypeToken<T>() {}.rawType

fun Type.parametrizedOf(paramType: Type): Type = TypeToken.getParameterized(this, paramType).type
