/*
 * Pairs a user with a selection flag and keys the row by the user's id, so a change in selection
 * keeps the same row identity.
 */
package cool.blaster.ui.stream.base.share

import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.Identity

class StreamShareListItem(
    val isSelected: Boolean,
    val user: UserData
) : Identity {

    override val id: Long
        get() = user.id
}
