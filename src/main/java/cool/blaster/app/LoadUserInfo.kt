package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<UserData?>.loadUserInfo() {
    AccountManager.run {
        val user = blasterApi.getUserInfo()
        // Null can be emitted; SignUpRequiredCollector reads it as sign-up required.
        emit(user)
    }
}
