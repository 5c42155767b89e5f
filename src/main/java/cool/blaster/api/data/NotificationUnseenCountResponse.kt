/*
 * Gson response carrying the number of unseen notifications.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

class NotificationUnseenCountResponse(@SerializedName("unseen") val unseenCount: Int)
