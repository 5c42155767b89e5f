package cool.blaster.ui.stream.base

import androidx.arch.core.util.Function

import cool.blaster.api.data.stream.StreamData

/**
 * Picks the user out of stream data and returns it as an untyped value.
 */
class StreamUserMapper : Function<StreamData, Any?> {

    override fun apply(value: StreamData): Any? = value.user
}
