/*
 * Maps a set of genders to a single JSON string and back for Gson: "male" or "female" for one
 * gender, "any" otherwise.
 */
package cool.blaster.data.json.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import cool.blaster.api.data.Gender
import java.lang.reflect.Type

class InterestedGendersAdapter : JsonSerializer<Set<Gender>>, JsonDeserializer<Set<Gender>> {
    override fun serialize(
        src: Set<Gender>,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // Only a one-element set names a gender; an empty set or a two-element set gives null
        // here, which is written as "any".
        val gender = if (src.size == 1) {
            src.firstOrNull()
        } else {
            null
        }

        return when(gender) {
            null -> JsonPrimitive("any")
            Gender.FEMALE -> JsonPrimitive("female")
            Gender.MALE -> JsonPrimitive("male")
        }
    }

    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): Set<Gender> {
        // Any other string, "any" included, reads as an empty set, so writing an empty set and
        // reading it back gives an empty set again.
        return when(element?.asString) {
            "male" -> setOf(Gender.MALE)
            "female" -> setOf(Gender.FEMALE)
            else -> emptySet()
        }
    }

}
