/*
 * Receives Firebase Cloud Messaging data pushes and token updates. Incoming data maps become
 * PushNotification objects. While the app is on screen, only complete "stream.start" pushes become
 * in-app events; otherwise the user's per-type settings decide whether a system notification is
 * posted. Posting loads an avatar bitmap on the IO dispatcher, then builds the notification on the
 * main dispatcher with a channel chosen by type. Token fetches and refreshes both reach
 * sendNewTokenToServer, which sends only while an account is authorized, and both pass the token
 * to AppsFlyer's updateServerUninstallToken.
 */
package cool.blaster.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.appsflyer.AppsFlyerLib
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cool.blaster.R
import cool.blaster.api.method.FCMTokenRequest
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.InAppNotificationManager
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.ui.MainActivity
import cool.blaster.util.ImageUtil
import cool.blaster.util.TimeUtil
import cool.blaster.util.isAppOnScreen
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.sendThrowable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyFcmListenerService : FirebaseMessagingService() {

  companion object {

    /**
     * Asks Firebase for the instance token asynchronously; the result arrives in the listener, not
     * as a return value, and nothing is requested when no account is authorized.
     */
    fun getFcmTokenAndSendToServer() {
      if (!AccountManager.isAuthorized()) {
        logd("Don't need to take FCM token. Reason: No authorized")
        return
      }
      FirebaseInstanceId.getInstance().instanceId
          .addOnCompleteListener { task ->
            if (!task.isSuccessful) {
              loge("getInstanceId failed", task.exception)
              return@addOnCompleteListener
            }
            try {
              // A successful task with a null result makes the !! throw NullPointerException,
              // which is caught below and logged, so neither the server nor AppsFlyer gets a
              // token.
              val newToken = task.result!!.token
              logd("New FCM token: $newToken")
              sendNewTokenToServer(newToken)
              AppsFlyerLib.getInstance().updateServerUninstallToken(Application.context, newToken)
            } catch (e: NullPointerException) {
              loge("Can't take FCM token. Reason:", e)
            }
          }
    }

    /**
     * The authorization check is repeated here because onNewToken calls this method directly,
     * without the guard in getFcmTokenAndSendToServer.
     */
    fun sendNewTokenToServer(newToken: String) {
      logd("On start token sending")
      if (!AccountManager.isAuthorized()) {
        logd("Don't need to send FCM token on the server. Reason: No authorized")
        return
      }
      FCMTokenRequest(newToken).executeIgnore()
    }

  }

  /**
   * Null or empty data maps are dropped, and any throwable from parsing or display is reported
   * through sendThrowable instead of escaping the service.
   */
  override fun onMessageReceived(message: RemoteMessage) {
    try {
      val data = message.data
      if (data?.isNotEmpty() != true) return
      logd("On message received; Data: $data")
      createPush(PushNotification.createFromMap(data))
    } catch (e: Throwable) {
      e.sendThrowable()
    }
  }

  private fun createPush(notification: PushNotification) {
    logd("Generated push: $notification")
    // While visible, a "stream.start" push missing any of stream, title, body or picture is
    // dropped, and every other type is ignored, so no system notification is shown.
    if (isAppOnScreen()) {
      when (notification.type) {
        "stream.start" -> {
          val stream = notification.stream ?: return
          val title = notification.title ?: return
          val body = notification.body ?: return
          val picture = notification.picture ?: return
          InAppNotificationManager.offerEvent(
              InAppNotification.StreamStart(stream, title, body, picture)
          )
        }
      }
    } else {
      // Types with no matching setting, such as "stream.start" while the app is off screen, skip
      // these checks and are always shown.
      when (notification.type) {
        "message.new", "dialog.new" -> {
          if (!AccountManager.newMessageNotifications) {
            logd("Don't need to show push notification with type: ${notification.type}")
            return
          }
        }
        "reaction.new" -> {
          if (!AccountManager.newReactionsNotifications) {
            logd("Don't need to show push notification with type: ${notification.type}")
            return
          }
        }
        "match.new" -> {
          if (!AccountManager.mutualNotification) {
            logd("Don't need to show push notification with type: ${notification.type}")
            return
          }
        }
      }
      showNotification(notification)
    }
  }

  private fun showNotification(notification: PushNotification) {
    CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()).launch {
      // Load the avatar off the main thread, falling back to the app icon
      val bitmap = withContext(Dispatchers.IO) {
        try {
          val avatar = notification.avatar
          if (avatar == null) {
            BitmapFactory.decodeResource(resources, R.drawable.ic_notification_white)
          } else {
            ImageUtil.loadImageURL(this@MyFcmListenerService, avatar, false, 0, 0)
          }
        } catch (e: Exception) {
          // Any failure while loading the avatar falls back to the app icon; the parameter stays
          // Bitmap? because decodeResource itself may return null.
          BitmapFactory.decodeResource(resources, R.drawable.ic_notification_white)
        }
      }
      showNotification(notification, bitmap)
    }
  }

  private fun showNotification(
      notification: PushNotification,
      bitmap: Bitmap?
  ) {
    val manager = NotificationManagerCompat.from(this)
    val intent = Intent(this, MainActivity::class.java)
        .apply {
          putExtra(
              "notification_key",
              notification
          )
        }
    // Each push uses its notification id as the request code, so earlier notifications keep their
    // own intents.
    val notificationId = TimeUtil.unixNow
    val pIntent = PendingIntent.getActivity(
        this,
        notificationId,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // FLAG_IMMUTABLE is only added from API 23, where the constant exists.
          PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
          PendingIntent.FLAG_CANCEL_CURRENT
        }
    )
    // The channel comes from a string resource picked by type; for example, "reaction.new"
    // resolves notification_channel_id_reaction, while an unknown type uses the main channel.
    val builder = NotificationCompat
        .Builder(
            this,
            getString(getChannelIdByType(notification.type))
        )
        .apply {
          priority = Notification.PRIORITY_HIGH
          setSmallIcon(R.drawable.ic_notification_white)
          setLargeIcon(bitmap)
          setAutoCancel(true)
          setShowWhen(true)
          color = ContextCompat.getColor(Application.context!!, R.color.colorPrimary)
          setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
          setDefaults(Notification.DEFAULT_ALL)
          setContentIntent(pIntent)
          setContentText(notification.text)
          setStyle(
              NotificationCompat.BigTextStyle()
                  .bigText(notification.text)
          )
          // On N and later, an empty title is left unset rather than replaced by the app name.
          if (!notification.title.isNullOrEmpty()) {
            setContentTitle(notification.title)
          } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setContentTitle(getString(R.string.app_name))
          }
        }
    val created = builder.build()
    created.flags = created.flags or Notification.FLAG_AUTO_CANCEL
    manager.notify(notificationId, created)
  }

  /**
   * Returns a string resource id, not the channel id itself; the caller resolves it with
   * getString.
   */
  private fun getChannelIdByType(type: String): Int {
    return when (type) {
      // Chat
      "message.new", "dialog.new" -> R.string.notification_channel_id_chat_message
      // Mutual reaction
      "match.new" -> R.string.notification_channel_id_mutual_reaction
      // Reaction
      "reaction.new" -> R.string.notification_channel_id_reaction
      else -> R.string.notification_channel_id_main
    }
  }

  /**
   * Firebase calls this when the token changes; AppsFlyer gets the token even without
   * authorization, since only sendNewTokenToServer checks it.
   */
  override fun onNewToken(newToken: String) {
    logd("On token refresh")
    sendNewTokenToServer(newToken)
    AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, newToken)
  }

}
