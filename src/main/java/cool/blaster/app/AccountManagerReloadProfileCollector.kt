package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerReloadProfileCollector: FlowCollector<Result<UserData>> {
    // The UI is notified whether or not the profile loaded
    override suspend fun emit(value: Result<UserData>) {
        // The result itself is ignored; a fresh empty list is posted each time.
        NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify, ArrayList<Any>(), "AccountManager.loadProfile()")
    }
}
