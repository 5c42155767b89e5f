/*
 * Posts client analytics identifiers to user_analytic. The constructor turns a Body into the
 * request JSON: Body holds an AnalType source and a Data record. Data writes appsflyer_id every
 * time, and writes each optional ID only when it has a value.
 */
package cool.blaster.api.method

import androidx.annotation.StringDef
import org.json.JSONObject
import kotlin.annotation.AnnotationRetention.RUNTIME

/**
 * Добавление аналитических данных от клиента (AppsFlyer, FB) для передачи на сервер.
 */
class UserAnalytic(val body: Body): Method<Void>("user_analytic", "POST") {

    init { setJSON(body) }

    class Body(
        @AnalType
        val type: String,
        val data: Data
    ): cool.blaster.api.data.JSONData() {

        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                put("type", type)
                put("data", data.toJSON())
            }
        }
    }


    class Data(
        /**
         * Идентификатор для AppsFlyer.
         */
        private val appsflyerId: String,
        private val advertisingId: String? = null,
        private val customerUserId: String? = null,
        private val appUserId: String? = null
    ): cool.blaster.api.data.JSONData() {

        override fun toJSON(): JSONObject {
            return JSONObject().apply {
                put("appsflyer_id", appsflyerId)
                // A null, blank or literal "-" advertising ID is omitted, so Data("a", "-")
                // serializes to just {"appsflyer_id":"a"}.
                if(!advertisingId.isNullOrBlank() && advertisingId != "-")
                    put("advertising_id", advertisingId)
                if(!customerUserId.isNullOrBlank())
                    put("costumer_user_id", customerUserId)
                if(!appUserId.isNullOrBlank())
                    put("app_user_id", appUserId)
            }
        }
    }

    companion object {
        const val FB = "fb"
        const val APPS_FLYER = "appsflyer"

        /**
         * The constants limit type to FB or APPS_FLYER for lint checks, and RUNTIME retention also
         * keeps the annotation visible to reflection.
         */
        @StringDef(FB, APPS_FLYER)
        @Retention(RUNTIME)
        annotation class AnalType
    }
}
