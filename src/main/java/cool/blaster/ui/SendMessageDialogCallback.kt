package cool.blaster.ui

import cool.blaster.api.data.DialogData

/**
 * Callback for the send-message notification; does nothing with the dialog.
 */
object SendMessageDialogCallback : (DialogData) -> Unit {
    /**
     * The body is empty, so any DialogData passed in is ignored.
     */
    override fun invoke(dialogData: DialogData) {
    }
}
