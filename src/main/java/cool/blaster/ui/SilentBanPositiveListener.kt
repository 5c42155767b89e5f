package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import cool.blaster.api.method.SilentBanRequest

/**
 * Silently bans the card's author: the server drops them from other users' feeds.
 */
class SilentBanPositiveListener(
    private val listener: CardActionsItemClickListener
) : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        SilentBanRequest(listener.userId).executeIgnore()
    }
}
