/*
 * Writes LocalDate values as strings in the given formatter's pattern and parses them back with
 * that same formatter, which is ISO_LOCAL_DATE unless another is passed.
 */
package cool.blaster.data.json.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class LocalDateAdapter(private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE) : JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {

    override fun serialize(date: LocalDate, type: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(date.format(dateTimeFormatter))

    /**
     * Text the formatter does not accept makes LocalDate.parse throw DateTimeParseException, which
     * is not caught here.
     */
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): LocalDate =
        LocalDate.parse(element?.asString, dateTimeFormatter)
}
