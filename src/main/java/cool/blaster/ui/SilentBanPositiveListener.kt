package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener

/**
 * Shared stateless listener for buttons whose click needs no action here.
 */
object SilentBanPositiveListener : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        // do nothing
    }
}
