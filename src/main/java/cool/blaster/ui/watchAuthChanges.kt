package cool.blaster.ui

import cool.blaster.app.AccountManager
import cool.blaster.push.MyFcmListenerService
import kotlinx.coroutines.flow.collect

private suspend fun MainActivity.watchAuthChanges() {
	// Each auth change resends the push token and recreates notification channels.
	AccountManager.authChanges().collect {
		MyFcmListenerService.getFcmTokenAndSendToServer()
		createNotificationsChannels()
	}
}
