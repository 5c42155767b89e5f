/*
 * No-op gift item click handler; the given gift info is ignored.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamNewGiftInfo

object GiftItemClicked : (StreamNewGiftInfo) -> Unit {
    override fun invoke(it: StreamNewGiftInfo) { }
}
