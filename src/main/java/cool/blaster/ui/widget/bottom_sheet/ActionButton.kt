/*
 * Describes a bottom sheet's action button: either None, or an Action holding an integer text, a
 * color resource and a click callback.
 */
package cool.blaster.ui.widget.bottom_sheet

import androidx.annotation.ColorRes
import cool.blaster.R

sealed class ActionButton {
    object None : ActionButton()
    data class Action(
        val text: Int, @ColorRes val textColor: Int = R.color.white,
        val buttonClickListener: (dialog: BottomSheetDialog) -> Unit = {},
    ) : ActionButton()
}
