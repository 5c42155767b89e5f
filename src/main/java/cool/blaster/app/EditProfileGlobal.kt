/*
 * Applies a profile edit through AccountManager and stores the returned user. The outer flow emits
 * nothing and completes once that update finishes.
 */
package cool.blaster.app

import cool.blaster.api.data.EditProfileRequestData

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

fun editProfileGlobalFlow(request: EditProfileRequestData) = flow<Unit> {
    editProfileGlobal(request)
}

private suspend fun editProfileGlobal(request: EditProfileRequestData) {
    AccountManager.editProfile(request)
        // Failures are dropped; the stored user stays unchanged.
        .catch { }
        .collect { updatedUser -> AccountManager.updateUser(updatedUser) }
}
