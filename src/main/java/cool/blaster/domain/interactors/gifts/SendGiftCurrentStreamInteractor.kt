/*
 * Declares an interactor that holds a StreamsManager and has no methods of its own.
 */
package cool.blaster.domain.interactors.gifts

import cool.blaster.app.StreamsManager

internal class SendGiftCurrentStreamInteractor(
    private val streamsManager: StreamsManager
)
