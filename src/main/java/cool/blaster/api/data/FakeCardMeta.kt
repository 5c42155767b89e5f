/*
 * Gson-mapped card metadata. Only createdFromTab has an explicit JSON key; the other fields bind
 * by their Kotlin names.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class FakeCardMeta(
        val cardId: Long,
        @SerializedName("created_from_tab") val createdFromTab: Int,
        val music: Music?,
        val tag: Tag?,
        val textStickers: ArrayList<String>?
)
