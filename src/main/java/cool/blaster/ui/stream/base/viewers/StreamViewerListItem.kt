/*
 * Defines the rows of the viewer lists: one leads header that holds a count, and user rows that
 * each hold a place and a user.
 */
package cool.blaster.ui.stream.base.viewers

import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.Identity

sealed class StreamViewerListItem : Identity {

    data class LeadsItem(val count: Int) : StreamViewerListItem() {
        // Fixed id for the single leads header row
        override val id: Int = -100
    }

    data class UserItem(
        val place: Int,
        val user: UserData
    ) : StreamViewerListItem() {
        /**
         * The id is the user's id, so a user whose place changes is still the same row.
         */
        override val id: Any
            get() = user.id
    }
}
