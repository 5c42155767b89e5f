/*
 * Gson payload that carries a list of notification IDs under the key ids.
 */
package cool.blaster.api.request

import com.google.gson.annotations.SerializedName

class NotificationMarkSeenRequest(
        @SerializedName("ids")
        val ids: List<String>
)
