/*
 * Converts Amount values to and from bare JSON integers for Gson, so the JSON itself carries
 * nothing that says which subclass it was.
 */
package cool.blaster.data.json.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import cool.blaster.api.data.Amount
import java.lang.reflect.Type

class AmountAdapter : JsonSerializer<Amount>, JsonDeserializer<Amount> {
    override fun serialize(
        amount: Amount,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement =
        JsonPrimitive(amount.value)

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext?
    ): Amount =
        when (typeOfT) {
            // The subclass comes from the declared target type: a JSON 5 read into an Amount.Star
            // field gives Amount.Star(5), and a plain Amount field fails with error.
            Amount.Coin::class.java -> Amount.Coin(json.asInt)
            Amount.Star::class.java -> Amount.Star(json.asInt)
            else -> error("amount must have declare type")
        }
}
