/*
 * Maps a stream to its likes flow, keyed only by the stream id.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.Flow

internal fun BaseStreamViewModel.observeLikes(
    streamData: StreamData
): Flow<String> = streamsManager.observeLikes(
    streamData.id
)
