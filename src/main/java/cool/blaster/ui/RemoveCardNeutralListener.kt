/*
 * Neutral-button handler of the card removal prompt: closes both the prompt and the bottom sheet
 * without removing anything.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog

class RemoveCardNeutralListener(
    private val dialog: BottomSheetDialog,
) : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        di.dismiss()
        dialog.dismiss()
    }
}
