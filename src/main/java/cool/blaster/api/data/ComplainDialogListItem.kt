/*
 * Parcelable row for the complaint dialog pairing an id with drawable and string resources, using
 * item_complain as its view type.
 */
package cool.blaster.api.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cool.blaster.R
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ComplainDialogListItem(
    val id: Int,
    @DrawableRes
    val image: Int,
    @StringRes
    val title: Int,
) : ListItem() {

    override fun getItemViewType(): Int = R.layout.item_complain
}
