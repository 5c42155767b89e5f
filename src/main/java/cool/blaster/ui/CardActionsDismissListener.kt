/*
 * When a dialog is dismissed, runs the optional hide callback; with null, nothing happens.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener

class CardActionsDismissListener(
    private val hideCallback: (() -> Unit)?
) : OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        hideCallback?.invoke()
    }
}
