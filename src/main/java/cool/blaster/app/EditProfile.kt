/*
 * Cold flow that sends the profile edit request when collected and emits the API's response once.
 */
package cool.blaster.app

import cool.blaster.api.data.EditProfileRequestData

import kotlinx.coroutines.flow.flow

fun editProfileFlow(request: EditProfileRequestData) = editProfile(request)

private fun editProfile(request: EditProfileRequestData) = flow {
    val api = AccountManager.blasterApi
    emit(api.editProfile(request))
}
