/*
 * Holds video parts in a linked list; the start time defaults to epoch milliseconds at
 * construction.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

import java.util.LinkedList

class CachedMultiPartVideo(
    @SerializedName("start_time")
    val startTime: Long = System.currentTimeMillis(),
    val parts: LinkedList<MultiVideoPart> = LinkedList()
)
