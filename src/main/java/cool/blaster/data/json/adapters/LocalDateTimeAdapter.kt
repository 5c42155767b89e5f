/*
 * Writes LocalDateTime values as strings in the given formatter's pattern and parses them back
 * with that same formatter, which is ISO_DATE_TIME unless another is passed.
 */
package cool.blaster.data.json.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class LocalDateTimeAdapter(private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME) : JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

    override fun serialize(date: LocalDateTime, type: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(date.format(dateTimeFormatter))

    /**
     * ISO_DATE_TIME also accepts an offset or zone after the time, and parsing into LocalDateTime
     * drops it. Text it rejects throws DateTimeParseException.
     */
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): LocalDateTime =
        LocalDateTime.parse(element?.asString, dateTimeFormatter)
}
