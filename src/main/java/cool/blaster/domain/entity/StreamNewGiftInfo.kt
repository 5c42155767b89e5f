/*
 * Bundles a gift payload with its own UUID plus count, place and timing values for NewGiftMessage.
 */
package cool.blaster.domain.entity

import cool.blaster.api.data.stream.StreamGiftData
import java.util.UUID

data class StreamNewGiftInfo(
    val id: UUID,
    val gift: StreamGiftData,
    val count: Int,
    val userPlace: Int,
    val lastGiftTime: Long,
    val timeOfLife: Long
)
