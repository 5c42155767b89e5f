/*
 * Positive-button handler of the card removal prompt: sends a removal request for the listener's
 * card, then closes the prompt and the bottom sheet.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import cool.blaster.api.method.CardRemoveRequest
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog

class RemoveCardPositiveListener(
    private val listener: CardActionsItemClickListener,
    private val dialog: BottomSheetDialog,
) : OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        CardRemoveRequest(listener.card).executeIgnore()
        dialog.dismiss()
        // The parameter shadows the field, so this. selects the bottom sheet.
        this.dialog.dismiss()
    }
}
