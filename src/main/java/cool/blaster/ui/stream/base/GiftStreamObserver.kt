/*
 * Maps a stream to its gift flow by stream id; collectGifts calls it again for each new stream.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.Flow

internal fun BaseStreamViewModel.observeGifts(
    streamData: StreamData
): Flow<StreamNewGiftInfo> = streamsManager.observeNewGift(
    streamData.id
)
