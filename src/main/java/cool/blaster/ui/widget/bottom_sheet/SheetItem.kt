/*
 * Parcelable row description for a bottom sheet; only title is required, and every other field has
 * a default.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SheetItem(
        val title: Int,
        val icon: Int = 0,
        val hasSwitch: Boolean = false,
        val hasMark: Boolean = false,
        var isChecked: Boolean = false,
        val titleColor: Int = 0
) : Parcelable
