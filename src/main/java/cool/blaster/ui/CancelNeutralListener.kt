/*
 * A shared dialog button listener that only dismisses the dialog.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener

object CancelNeutralListener : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        di.dismiss()
    }
}
