/*
 * Wraps a stream preview as a pager list item whose identity is the user id.
 */
package cool.blaster.ui.stream

import cool.blaster.api.data.stream.StreamData
import cool.blaster.ui.common.list.Identity

data class StreamPageListItem(
    val userId: Long,
    val preview: StreamData.Preview,
) : Identity {
    override val id: Long = userId
}
