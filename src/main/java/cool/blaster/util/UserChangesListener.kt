/*
 * Callback interface that hands an updated UserData to its implementer.
 */
package cool.blaster.util

import cool.blaster.api.data.UserData

interface UserChangesListener {
    fun onUserChanged(userData: UserData)
}
