/*
 * A shared dialog button listener that just dismisses the dialog.
 */
package cool.blaster.ui

import android.content.DialogInterface

object DisconnectNeutralListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) = di.dismiss()
}
