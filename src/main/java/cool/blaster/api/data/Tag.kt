/*
 * Parcelable tag model whose parsedTitle prefixes the title with "# ", or yields empty text.
 */
package cool.blaster.api.data

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Tag(
    val id: Long = 0,
    val title: String? = null,
    val image: String? = null
) : Data() {

    val parsedTitle get() = title?.let { "# %s".format(it) } ?: ""

}
