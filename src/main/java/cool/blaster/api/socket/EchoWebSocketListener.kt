/*
 * Receives the app's OkHttp WebSocket callbacks, keeps a shared connected flag, and turns each
 * incoming text frame into app actions. onMessage parses the frame into a SocketResponseMessage,
 * drops the control names listed in isNeedToFilter, and then dispatches on the name. Chat events
 * go to MessagesController, and card, match, moderation and ad events go to AccountManager or
 * NotificationCenter. Stream, balance and unseen-count events are pushed into BroadcastChannels,
 * which callers read through the Flow getters. On open, closing and failure the code updates
 * isConnected before posting imEngineState, and on failure it also schedules
 * WebSocketManager.reconnect five seconds later.
 */
package cool.blaster.api.socket

import android.util.Log

import cool.blaster.api.API
import cool.blaster.api.data.AdSocketResponse
import cool.blaster.api.data.CardDataContainer
import cool.blaster.api.data.CardModerate
import cool.blaster.api.data.DialogDataContainer
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.NotificationUnseenCountResponse
import cool.blaster.api.data.TypingData
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserBalanceResponse
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamBalanceData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.api.data.stream.StreamFinishViewer
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.api.data.stream.StreamLikesData
import cool.blaster.api.data.stream.StreamSystemMessageData
import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.api.data.stream.StreamViewersCountData
import cool.blaster.api.worker.SendEmotionWorker
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.CreateCardController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendEvent
import cool.blaster.data.DataModule
import cool.blaster.data.json.fromJson
import cool.blaster.im.MessagesController
import cool.blaster.push.PushNotification
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.Anal
import cool.blaster.util.logAppsFlyerEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.cancel
import cool.blaster.util.postUI
import cool.blaster.util.ts

import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Each instance owns its own channels, so subscribers must take their flows from the instance that
 * is attached to the socket, while isConnected in the companion is shared by all instances.
 */
class EchoWebSocketListener : WebSocketListener() {

  /**
   * The Runnable is held in one field so that connect hands the same object to both cancel and
   * postUI every time.
   */
  private val startRunnable = Runnable {
    WebSocketManager.reconnect()
  }

  /**
   * With capacity 1, trySendBlocking blocks the socket's reading thread while a subscriber's buffer
   * is full. With no subscribers, sent values are dropped, and late subscribers see only values
   * sent after they subscribe.
   */
  private val notificationUnseenCountUpdateChannel = BroadcastChannel<Int>(1)
  /**
   * Fed by balance.update frames, and it carries only the balance field of the parsed
   * UserBalanceResponse.
   */
  private val balanceUpdateChannel = BroadcastChannel<UserBalance>(1)
  /**
   * Fed by stream.viewers.update frames.
   */
  private val streamUpdateViewersCountChannel =
    BroadcastChannel<StreamViewersCountData>(1)
  /**
   * Fed by stream.like.new frames.
   */
  private val streamUpdateLikesCountChannel =
    BroadcastChannel<StreamLikesData>(1)
  /**
   * Fed by stream.balance.update frames, which are kept apart from the account balance channel
   * above.
   */
  private val streamUpdateBalanceChannel =
    BroadcastChannel<StreamBalanceData>(1)
  /**
   * Each stream.messages.new frame is sent as one whole list, whatever its length, so collectors
   * get batches rather than single messages.
   */
  private val streamNewUserMessagesChannel =
    BroadcastChannel<List<StreamUserMessageData>>(1)
  /**
   * Fed by stream.sysmessage.new frames.
   */
  private val streamNewSystemMessageChannel =
    BroadcastChannel<StreamSystemMessageData>(1)
  /**
   * Each stream.gifts.new frame is sent as one list, in the same way as the user messages.
   */
  private val streamNewGiftsChannel =
    BroadcastChannel<List<StreamGiftData>>(1)
  /**
   * Fed by stream.offline frames, which are parsed as StreamFinishViewer.
   */
  private val streamFinishChannel = BroadcastChannel<StreamFinishViewer>(1)
  /**
   * Fed by stream.finish frames, which are parsed as StreamFinish and kept apart from
   * stream.offline.
   */
  private val streamFinishCasterChannel = BroadcastChannel<StreamFinish>(1)

  /**
   * asFlow opens a new subscription each time the flow is collected, so every collector receives
   * each value sent after it starts collecting.
   */
  fun notificationUnseenCountUpdates(): Flow<Int> =
    notificationUnseenCountUpdateChannel.asFlow()

  fun balanceUpdates(): Flow<UserBalance> = balanceUpdateChannel.asFlow()

  fun streamViewersCountUpdates(): Flow<StreamViewersCountData> =
    streamUpdateViewersCountChannel.asFlow()

  fun streamLikes(): Flow<StreamLikesData> =
    streamUpdateLikesCountChannel.asFlow()

  fun streamBalanceUpdates(): Flow<StreamBalanceData> =
    streamUpdateBalanceChannel.asFlow()

  fun streamUserMessagesNew(): Flow<List<StreamUserMessageData>> =
    streamNewUserMessagesChannel.asFlow()

  fun streamSystemMessageNew(): Flow<StreamSystemMessageData> =
    streamNewSystemMessageChannel.asFlow()

  fun streamGiftsNew(): Flow<List<StreamGiftData>> =
    streamNewGiftsChannel.asFlow()

  fun streamFinishNotify(): Flow<StreamFinishViewer> =
    streamFinishChannel.asFlow()

  fun streamFinishCasterNotify(): Flow<StreamFinish> =
    streamFinishCasterChannel.asFlow()

  companion object {
    // Compared against container.responseCode only in the card.created branch.
    private const val INSTAGRAM_ANOTHER_ACCOUNT_ERROR_CODE = 409
    private const val INSTAGRAM_EMPTY_ACCOUNT_ERROR_CODE = 551
    // Set true on open and on every received frame, text or binary, and set false on closing and
    // on failure.
    var isConnected = false
  }

  /**
   * updateDialogs runs on every successful open, after the state notification has been posted.
   */
  override fun onOpen(webSocket: WebSocket, response: Response) {
    logd("onOpen")
    isConnected = true
    // isConnected is set before imEngineState is posted, so observers that read it on this
    // notification see the new state.
    NotificationCenter.postNotificationUI(NotificationCenter.imEngineState)
    MessagesController.updateDialogs()
  }

  /**
   * isConnected is set before parsing, so even a frame that later fails to parse counts as a sign
   * that the connection is alive.
   */
  override fun onMessage(webSocket: WebSocket, text: String) {
    isConnected = true
    logd("onMessage: $text")
    // The envelope is parsed outside the try below, so a null result throws out of onMessage
    // instead of being logged by the catch.
    val socketResponse = DataModule.jsonSerializer
      .fromJson<SocketResponseMessage>(
        text
      )
      ?: throw IllegalStateException("Error on socket message JSON parsing")
    // Filtered control frames return before the received log and the dispatch, but they have
    // already set isConnected.
    if (isNeedToFilter(socketResponse.name)) {
      return
    }
    logd("Socket message has been received")
    try {
      // Names not listed here match no branch and are ignored. Every payload that fails to parse
      // throws IllegalStateException, which the catch logs, so one bad frame does not stop later
      // frames.
      when (socketResponse.name) {
        "message.new" -> {
          val message = DataModule.jsonSerializer
            .fromJson<MessageData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          // The timestamp is set from ts() at receipt, before the message reaches
          // MessagesController.
          message.createdAtTs = ts()
          MessagesController.newMessage(message)
        }
        "message.typing" -> {
          val message = DataModule.jsonSerializer
            .fromJson<TypingData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          // Typing is posted only for a positive userId that differs from the signed-in user, so
          // the user's own typing and ids of zero or below are dropped.
          if (message.userId > 0 && AccountManager.user.id != message.userId) {
            NotificationCenter.postNotificationUI(NotificationCenter.typing, message.userId)
          }
        }
        "dialog.new", "dialog.updated" -> {
          // A null container and a container whose dialog is null both end in the same exception.
          val dialogDataContainer = DataModule.jsonSerializer
            .fromJson<DialogDataContainer>(socketResponse.data)
          if (dialogDataContainer != null) {
            val dialogData = dialogDataContainer.dialog
              ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
            dialogData.apply {
              // The dialog is registered first, and then its last message, if there is one, goes
              // through the same newMessage path as message.new.
              MessagesController.newDialog(dialogData)
              getLastMessage()?.apply { MessagesController.newMessage(this) }
            }
          } else {
            throw IllegalStateException("Error on socket: ${socketResponse.name}")
          }
        }
        "match.new" -> NotificationCenter.postNotificationUI(NotificationCenter.newMatch, DataModule.jsonSerializer
          .fromJson<UserData>(socketResponse.data?.asJsonObject?.get("user"))
          ?: throw IllegalStateException("Error on socket: ${socketResponse.name}"))
        "stream.offline" -> {
          val streamFinishViewer = DataModule.jsonSerializer
            .fromJson<StreamFinishViewer>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamFinishChannel.trySendBlocking(streamFinishViewer)
        }
        "stream.finish" -> {
          val streamFinish = DataModule.jsonSerializer
            .fromJson<StreamFinish>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamFinishCasterChannel.trySendBlocking(streamFinish)
        }
        "stream.like.new" -> {
          val streamLikesData = DataModule.jsonSerializer
            .fromJson<StreamLikesData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamUpdateLikesCountChannel.trySendBlocking(streamLikesData)
        }
        "stream.viewers.update" -> {
          val dataStreamViewersCount = DataModule.jsonSerializer
            .fromJson<StreamViewersCountData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamUpdateViewersCountChannel.trySendBlocking(dataStreamViewersCount)
        }
        "stream.balance.update" -> {
          val streamBalanceData = DataModule.jsonSerializer
            .fromJson<StreamBalanceData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamUpdateBalanceChannel.trySendBlocking(streamBalanceData)
        }
        "stream.messages.new" -> {
          val list = DataModule.jsonSerializer
            .fromJson<List<StreamUserMessageData>>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamNewUserMessagesChannel.trySendBlocking(list)
        }
        "stream.sysmessage.new" -> {
          val streamSystemMessageData = DataModule.jsonSerializer
            .fromJson<StreamSystemMessageData>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamNewSystemMessageChannel.trySendBlocking(streamSystemMessageData)
        }
        "stream.gifts.new" -> {
          val list = DataModule.jsonSerializer
            .fromJson<List<StreamGiftData>>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          streamNewGiftsChannel.trySendBlocking(list)
        }
        "balance.update" -> {
          val response = DataModule.jsonSerializer
            .fromJson<UserBalanceResponse>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          balanceUpdateChannel.trySendBlocking(response.balance)
        }
        "notification.unseen.updated" -> {
          val response = DataModule.jsonSerializer
            .fromJson<NotificationUnseenCountResponse>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          notificationUnseenCountUpdateChannel.trySendBlocking(response.unseenCount)
        }
        "card.created" -> {
          val container = DataModule.jsonSerializer
            .fromJson<CardDataContainer>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          val cardData = container.card
          // Any code other than 200, 409 or 551 falls through to the generic
          // instagramConnectionErrorUnknown notification.
          when {
            container.responseCode == 200 -> {
              // Instagram cards post only this notification and return from onMessage, which skips
              // all of the upload bookkeeping below. Like the error branches, this uses
              // postNotification, whereas the other events use postNotificationUI.
              if (cardData.isInstagram()) {
                NotificationCenter.postNotification(NotificationCenter.instagramCardCreatedOrUpdated, cardData)
                return
              }
              // uploadHash is used as the name of a unique WorkManager job, and cancelling it
              // stops the work still registered under that name.
              cardData.uploadHash?.let {
                Application.workManager.cancelUniqueWork(it)
              }
              logAppsFlyerEvent("video_uploaded", null)
              Anal.getFbLogger().logEvent("video_uploaded")
              Application.context!!.sendEvent("video_uploaded");
              // The progress entry, the stored card and the fake card meta for this id are all
              // cleared before addCard stores the server's cardData.
              API.progressCache.remove(cardData.id)
              AccountManager.removeCard(cardData.id)
              CreateCardController.removeFakeCardMeta(cardData.id)
              AccountManager.addCard(cardData)
              NotificationCenter.postNotificationUI(NotificationCenter.cardUploaded, cardData.id, cardData)
              // SendEmotionWorker is started on every successful video upload, not only on the
              // first one.
              SendEmotionWorker.go(Application.context!!)
              // This fires only when the count is exactly 1 after the add. For example, the first
              // video upload triggers the nearby feed request and cardsNotify, but a second upload
              // (count 2) does not.
              if (AccountManager.getVideoCardsCount() == 1) {
                FeedManager.requestNearbyFeed(false)
                NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
              }
              // removeDuplicates runs last, after the new card has been added.
              AccountManager.removeDuplicates()
            }
            container.responseCode == INSTAGRAM_ANOTHER_ACCOUNT_ERROR_CODE -> {
              NotificationCenter.postNotification(NotificationCenter.instagramConnectionErrorAnotherAccount)
            }
            container.responseCode == INSTAGRAM_EMPTY_ACCOUNT_ERROR_CODE -> {
              NotificationCenter.postNotification(NotificationCenter.instagramConnectionErrorEmptyAccount)
            }
            else -> {
              NotificationCenter.postNotification(NotificationCenter.instagramConnectionErrorUnknown)
            }
          }
        }
        "moderate.new" -> {
          val cardModerate = DataModule.jsonSerializer
            .fromJson<CardModerate>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")
          // The card is marked hidden before the in-app push is posted, and the push reuses the
          // event name as its type.
          AccountManager.markCardAsHidden(cardModerate.cardId, cardModerate.reasonId)
          NotificationCenter.postNotificationUI(
            NotificationCenter.newInAppPush,
            PushNotification(
              type = "moderate.new",
              cardId = cardModerate.cardId,
              reasonId = cardModerate.reasonId
            )
          )
        }
        "advertising.show" -> {
          val response = DataModule.jsonSerializer
            .fromJson<AdSocketResponse>(socketResponse.data)
            ?: throw IllegalStateException("Error on socket: ${socketResponse.name}")

          // The whole parsed AdSocketResponse is passed on, not just a single field of it.
          NotificationCenter.postNotificationUI(NotificationCenter.showAd, response)
        }
      }
    } catch (e: Exception) {
      // Parse and dispatch errors from any branch end here and are logged. The socket stays open,
      // and the frame is dropped.
      loge("Error on socket message JSON parsing", e)
    }

  }

  /**
   * Binary frames are only logged as hex and mark the connection alive; their content is not used.
   */
  override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    logd("onMessage bytes: ${bytes.hex()}")
    isConnected = true
  }

  /**
   * The state changes as soon as closing starts. Unlike onFailure, no reconnect is scheduled here.
   */
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    isConnected = false
    // The same imEngineState notification is posted on open, close and failure; receivers must read
    // isConnected to tell them apart.
    NotificationCenter.postNotificationUI(NotificationCenter.imEngineState)
    logd("onClosing: Code: $code; Reason: $reason")
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    isConnected = false
    NotificationCenter.postNotificationUI(NotificationCenter.imEngineState)
    loge("onFailure", t)
    // response is nullable because a failure can happen before any HTTP response exists.
    Log.e("EchoWebSocketListener", "response: $response", t)
    // Retry the connection after a delay
    connect(5000)
  }

  /**
   * cancel is given the same startRunnable before it is posted again, so a pending reconnect from
   * an earlier failure is targeted before the new one is scheduled delay milliseconds later (5000
   * when called from onFailure).
   */
  private fun connect(delay: Long) {
    cancel(startRunnable)
    postUI(startRunnable, delay)
  }

  private fun isNeedToFilter(name: String): Boolean {
    // These are exact, case-sensitive matches, and any other name, including an empty one, goes on
    // to the dispatch in onMessage.
    return "ping" == name || "welcome" == name || "confirm_subscription" == name || "confirm_unsubscription" == name
  }
}
