/*
 * A dialog's positive button that marks the listener's user as BFF on the server, logging only
 * when the request succeeds.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import cool.blaster.api.method.MarkUserAsBffRequest
import cool.blaster.util.logd

class BffPositiveListener(
    private val listener: CardActionsItemClickListener
) : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        MarkUserAsBffRequest(listener.userId).execute { _, t ->
            if (t == null) logd(listener, "MainActivity", "Mode changed to BFF")
        }
    }
}
