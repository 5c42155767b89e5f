/*
 * Checks that InterestedGendersAdapter writes a set of genders as one JSON string, with both
 * genders or none written as "any", and reads "any" back as an empty set.
 */
package cool.blaster.data

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.Gender
import cool.blaster.data.json.adapters.InterestedGendersAdapter
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonAdaptersTest {

    /**
     * Gson picks the registered adapter only when this same Set<Gender> type is passed to toJson
     * or fromJson.
     */
    private val genders = object : TypeToken<Set<Gender>>() {}.type
    private val gson = GsonBuilder().registerTypeAdapter(genders, InterestedGendersAdapter()).create()

    @Test
    fun interestedGendersGoOutAsOneNameOrAny() {
        assertEquals("\"male\"", gson.toJson(setOf(Gender.MALE), genders))
        assertEquals("\"female\"", gson.toJson(setOf(Gender.FEMALE), genders))
        // Both genders and the empty set write the same "any".
        assertEquals("\"any\"", gson.toJson(setOf(Gender.MALE, Gender.FEMALE), genders))
        assertEquals("\"any\"", gson.toJson(emptySet<Gender>(), genders))
    }

    @Test
    fun anyReadsBackAsNoFilter() {
        assertEquals(setOf(Gender.FEMALE), gson.fromJson<Set<Gender>>("\"female\"", genders))
        assertEquals(emptySet<Gender>(), gson.fromJson<Set<Gender>>("\"any\"", genders))
    }
}
