/*
 * No-op user click handler; the given user data is ignored.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.UserData

object UserClicked : (UserData) -> Unit {
    override fun invoke(it: UserData) { }
}
