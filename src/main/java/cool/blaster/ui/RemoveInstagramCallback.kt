/*
 * A callback that sends a removal request for the listener's card each time it is invoked.
 */
package cool.blaster.ui

import cool.blaster.api.method.CardRemoveRequest

class RemoveInstagramCallback(
    private val listener: CardActionsItemClickListener
) : () -> Unit {
    override fun invoke() {
        CardRemoveRequest(listener.card).executeIgnore()
    }
}
