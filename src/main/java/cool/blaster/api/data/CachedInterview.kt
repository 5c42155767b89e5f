/*
 * Holds interview parts in order; the start time defaults to epoch milliseconds at construction.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CachedInterview(
    @SerializedName("start_time")
    val startTime: Long = System.currentTimeMillis(),
    val parts: ArrayList<InterviewPart> = arrayListOf()
)
