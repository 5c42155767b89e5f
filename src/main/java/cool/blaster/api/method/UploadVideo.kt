/*
 * Uploads a video file as a new profile card and keeps the account, the card-creation state and
 * the UI in step. The constructor turns the local card and the optional music, slideshow template,
 * tag and sticker texts into request parameters. The card id is sent as upload_hash and is the key
 * in API.progressCache and in every upload notification. onPreExecute seeds progress at 0 and
 * resets CreateCardController, and onProgress then updates the cache. A non-null result swaps the
 * local card for the server card and fires analytics, while onError logs, clears progress and then
 * drops or flags the card. Both paths end with AccountManager.removeDuplicates().
 */
package cool.blaster.api.method

import com.google.gson.JsonObject

import cool.blaster.api.API
import cool.blaster.api.ApiError
import cool.blaster.api.data.CardData
import cool.blaster.api.data.Music
import cool.blaster.api.worker.SendEmotionWorker
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.CreateCardController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendEvent
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.Anal
import cool.blaster.util.loge
import cool.blaster.util.logAppsFlyerEvent
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.toJson

import okhttp3.Response

import java.io.File
import java.io.FileNotFoundException

class UploadVideo(
    file: File,
    private val fakeCard: CardData,
    private val fromTab: Int,
    music: Music? = null,
    slideshowTemplateId: Long = -1,
    tagId: Long = -1,
    list: ArrayList<String>? = null,
    private val toFirst: Boolean = true
) : Method<CardData>("video/create_card", "POST") {

    init {
        setData(file)
        // The order sent is the account's card count from getCardsCount(true), not the order field
        // of the local card as in UploadPhoto.
        setParam("order", AccountManager.getCardsCount(true))
        setParam("first", toFirst)
        // Timelines are sent only when the local card has them, together with show_timelines set
        // to true. The timelines value is serialized to a JSON string first.
        if (fakeCard.timelines != null) {
            setParam("show_timelines", true)
            setParam("timelines", toJson(fakeCard.timelines))
        }
        if (music != null) setParam("music_id", music.id)
        // -1 marks an absent template or tag id, so with the defaults neither parameter is sent.
        if (slideshowTemplateId != -1L) setParam("slideshow_template_id", slideshowTemplateId)
        if (tagId != -1L) setParam("tag_id", tagId)
        // The sticker texts are serialized to a JSON string and stored as the string property
        // text_stickers inside the meta object, so the list is JSON-encoded twice.
        if (list != null) setParam("meta", JsonObject().apply {
            addProperty("text_stickers", toJson(list))
        })
        setParam("upload_hash", fakeCard.id)
    }

    private var previousUploadProgress = 0

    override fun onPreExecute() {
        logd(msg = "Start video uploading. fakeCardId: ${fakeCard.id}")

        API.progressCache[fakeCard.id] = 0f
        NotificationCenter.postNotificationUI(NotificationCenter.progressUpload, fakeCard.id, 0f)

        // The card-creation state and the final video are cleared as soon as the upload starts,
        // whatever its outcome.
        val ccc = CreateCardController
        ccc.clearState()
        ccc.removeFinalVideo()
    }


    override fun onProgress(progress: Float) {
        super.onProgress(progress)

        API.progressCache[fakeCard.id] = progress
        NotificationCenter.postNotificationUI(NotificationCenter.progressUpload, fakeCard.id, progress)
    }

    override fun onPostExecute(data: CardData?, response: Response) {
        super.onPostExecute(data, response)

        logd(msg = "Video has been uploaded")
        if (data != null) {
            logAppsFlyerEvent("video_uploaded")
            Anal.getFbLogger().logEvent("video_uploaded")
            // The same event name goes to three analytics sinks. Application.context must be set
            // by this point, or the call throws.
            Application.context!!.sendEvent("video_uploaded")

            val ccc = CreateCardController
            // Duration is in seconds between request sent and response received, and type is the
            // tab name found from fromTab.
            logEvent("upload_video_success", mapOf(
                    "duration" to (response.receivedResponseAtMillis - response.sentRequestAtMillis) / 1000f,
                    "type" to ccc.getVideoTabNameById(fromTab)))

            API.progressCache.remove(fakeCard.id)

            // The local card is removed and its creation metadata dropped before the server card
            // is added. Listeners then get both the old id and the new card.
            val am = AccountManager
            am.removeCard(fakeCard.id)
            ccc.removeFakeCardMeta(fakeCard.id)
            am.addCard(data)

            NotificationCenter.postNotificationUI(NotificationCenter.cardUploaded, fakeCard.id, data)
            // SendEmotionWorker is started after every successful video upload.
            SendEmotionWorker.go(Application.context!!)
            // When the video card count after the swap is exactly 1, a nearby feed is requested
            // with false and cardsNotify is posted. Any other count skips both.
            if (am.getVideoCardsCount() == 1) {
                FeedManager.requestNearbyFeed(false)
                NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
            }

            am.removeDuplicates()
        }
    }

    override fun onError(error: ApiError) {
        super.onError(error)

        loge(msg = "Couldn't upload video. Reason: ${error.message}")
        logEvent("upload_video_error", mapOf(
                "error" to error.message,
                "type" to CreateCardController.getVideoTabNameById(fromTab)))

        API.progressCache.remove(fakeCard.id)
        // The same split is used as for photos. A duplicate file (HTTP 400 with exactly that
        // message) or a missing file removes the local card and refreshes the profile, and
        // anything else posts errorCardUpload with the card id.
        if (error.httpCode == 400 && error.message == "file is duplicated") {
            AccountManager.removeCard(fakeCard.id)
            NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, AccountManager.user)
        } else if (error.exception is FileNotFoundException) {
            AccountManager.removeCard(fakeCard.id)
            NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, AccountManager.user)
        } else {
            NotificationCenter.postNotificationUI(NotificationCenter.errorCardUpload, fakeCard.id)
        }

        // Duplicates are removed whichever branch ran above.
        AccountManager.removeDuplicates()
    }
}
