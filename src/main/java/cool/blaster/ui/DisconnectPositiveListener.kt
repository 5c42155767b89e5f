/*
 * Dismisses the dialog first, then runs the given callback for the positive button.
 */
package cool.blaster.ui

import android.content.DialogInterface

class DisconnectPositiveListener(private val onPositiveClicks: () -> Unit) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
        onPositiveClicks()
    }
}
