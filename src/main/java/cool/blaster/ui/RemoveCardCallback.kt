package cool.blaster.ui

import cool.blaster.api.method.CardRemoveRequest

class RemoveCardCallback(
    private val listener: CardActionsClickListener
) : () -> Unit {
    override fun invoke() {
        // The card is read from the listener when invoked, not when constructed.
        CardRemoveRequest(listener.card).executeIgnore()
    }
}
