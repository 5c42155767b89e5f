/*
 * Holds app-wide singletons, each built lazily on first access: a Gson-backed JSON serializer and
 * a third-party intent helper.
 */
package cool.blaster.data

import com.google.gson.Gson
import cool.blaster.app.Application
import cool.blaster.app.ThirdPartyIntentHelper
import cool.blaster.data.json.GsonSerializer
import cool.blaster.data.json.JsonSerializer
import cool.blaster.data.json.adapters.LocalDateAdapter
import cool.blaster.data.json.adapters.LocalDateTimeAdapter
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

object DataModule {

    val jsonSerializer: JsonSerializer by lazy {
        val gsonBuilder = Gson().newBuilder()
        // The registered adapters handle (de)serialization of the threetenbp date types.
        gsonBuilder.registerTypeAdapter(LocalDate::class.java, LocalDateAdapter())
        gsonBuilder.registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
        val gson = gsonBuilder.create()
        GsonSerializer(gson)
    }

    /**
     * The !! throws if Application.context is still null on first access, so read this only after
     * the context is set.
     */
    val thirdPartyIntentHelper: ThirdPartyIntentHelper by lazy { ThirdPartyIntentHelper(Application.context!!) }


}
