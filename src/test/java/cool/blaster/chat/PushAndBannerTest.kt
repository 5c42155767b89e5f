package cool.blaster.chat

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import cool.blaster.AppTest
import cool.blaster.app.AccountManager
import cool.blaster.push.MyFcmListenerService
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushAndBannerTest : AppTest() {

    @Test
    fun messagePushFollowsSettingAndOpensChat() {
        signIn(1001)
        startApp()
        controller.pause().stop()
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val service = Robolectric.setupService(MyFcmListenerService::class.java)
        fun push() = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "message.new"); putString("user_id", "1002"); putString("action", "chat")
            putString("text", "Hi from Max")
        }))

        AccountManager.newMessageNotifications = false
        AccountManager.mutualNotification = true
        push()
        repeat(20) { idle() }
        assertEquals(0, shadowOf(manager).allNotifications.size)

        AccountManager.newMessageNotifications = true
        push()
        waitUntil("system notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        val intent = shadowOf(shadowOf(manager).allNotifications[0].contentIntent).savedIntent
        controller.start().resume()
        controller.newIntent(intent)
        waitUntil("chat tab") { findFragment<MainFragment>()!!.currentPage == MainPage.CHAT }
    }

    /** E3: a message over the socket shows the new-message banner off the chat page; a tap opens that chat. */
    @Test
    fun newMessageOverSocketShowsBanner() {
        synchronized(state) { state.addMessage(state.dialog(1002, 1001, true), 1002, "message", "Hi Anna", null) }
        signIn(1001)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.FEED // the app reopens on the last tab
        waitUntil("socket") { socketOpen() }
        sendAs(1002, 1001, "Still there?")
        // Background work may move Robolectric's clock past the banner's 3 s on screen: look for its text.
        waitUntil("banner") { views(activity.inAppNotification).any { it is TextView && it.text.toString() == "Still there?" } }
        click(activity.inAppNotification)
        waitUntil("chat with Max") { findFragment<ChatFragment>()?.userId == 1002L }
    }

    /** M2: a new FCM token of a signed-in user reaches user/firebase_token; the sign-in's token fetch lets the channels be made. */
    @Test
    fun newPushTokenGoesToServer() {
        signIn(1003)
        startApp()
        waitUntil("notification channels") {
            activity.getSystemService(android.app.NotificationManager::class.java).notificationChannels.isNotEmpty()
        }
        Robolectric.setupService(MyFcmListenerService::class.java).onNewToken("token-1003")
        waitUntil("token on the server") { synchronized(state) { state.user(1003).fcmToken == "token-1003" } }
    }
}
