/*
 * Asks the view model's streams manager for a stream's new messages, keyed by the stream's id and
 * its user's id.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData

class StreamMessageObserver(
    private val viewModel: BaseStreamViewModel
) {

    fun newMessagesFor(stream: StreamData) =
        viewModel.streamsManager.observeNewMessage(stream.id, stream.user.id)
}
