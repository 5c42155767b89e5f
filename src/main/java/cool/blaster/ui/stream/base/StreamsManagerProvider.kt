package cool.blaster.ui.stream.base

import cool.blaster.app.StreamsManager

/**
 * Singleton function that returns the StreamsManager object on every invocation.
 */
object StreamsManagerProvider : () -> StreamsManager {

    override fun invoke(): StreamsManager = StreamsManager
}
