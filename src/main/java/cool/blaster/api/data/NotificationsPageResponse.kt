/*
 * One notifications page from Gson; both the scroll id and the item list may be null.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class NotificationsPageResponse(@SerializedName("scroll_id") val scrollId: String?,
                                     @SerializedName("items") val items: List<NotificationData>?)
