/*
 * Plugs JsonSerializer into Retrofit as the body converter in both directions, using the declared
 * Java Type of each method's return value or @Body parameter. Neither method ever returns null, so
 * Retrofit's factory search ends here for every type that reaches this factory.
 */
package cool.blaster.api

import cool.blaster.data.json.JsonSerializer
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class JsonConverterFactory(private val jsonSerializer: JsonSerializer) : Converter.Factory() {

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Reads the whole response body into a String before parsing it against the declared type.
        return Converter<ResponseBody, Any?> { value -> jsonSerializer.fromJson(value.string(), type) }
    }

    override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<Annotation>,
            methodAnnotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        return object: Converter<Any?, RequestBody> {
            /**
             * Every request body is labeled application/json with a UTF-8 charset.
             */
            override fun convert(value: Any?): RequestBody? = jsonSerializer.toJson(value, type).toRequestBody(
                    "application/json; charset=UTF-8".toMediaType())
        }
    }

}
