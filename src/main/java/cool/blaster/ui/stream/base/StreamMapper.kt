package cool.blaster.ui.stream.base

import androidx.arch.core.util.Function

import cool.blaster.api.data.stream.StreamData

/**
 * Identity mapping over stream data: apply returns the very instance it receives.
 */
class StreamMapper : Function<StreamData, StreamData> {

    override fun apply(value: StreamData): StreamData = value
}
