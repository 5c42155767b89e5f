/*
 * On each authorization change, sends the FCM token to the server and creates notification
 * channels, suspending while it collects.
 */
package cool.blaster.ui

import cool.blaster.app.AccountManager
import cool.blaster.push.MyFcmListenerService
import kotlinx.coroutines.flow.collect

internal suspend fun MainActivity.watchAuthChanges() {
	AccountManager.authChanges().collect {
		MyFcmListenerService.getFcmTokenAndSendToServer()
		createNotificationsChannels()
	}
}
