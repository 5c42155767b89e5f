/*
 * Parcelable response holding the available tags; the list is empty when none are given.
 */
package cool.blaster.api.data

import android.os.Parcelable

import java.util.ArrayList

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AvailableHashtagsResponse(
    val tags: ArrayList<Tag> = arrayListOf()
) : Data(), Parcelable
