/*
 * Uploads a photo as a new profile card and keeps the account and the UI in step with it. The
 * local card passed in supplies the order, text and color. Its id is sent as upload_hash and is
 * also the key in API.progressCache and in every NotificationCenter message, so listeners can
 * match each update to the card they show. Progress runs from onPreExecute through onProgress.
 * After that, a non-null result or an error clears the cache entry, and the local card is then
 * replaced, removed or flagged as failed.
 */
package cool.blaster.api.method

import android.net.Uri

import cool.blaster.api.API
import cool.blaster.api.ApiError
import cool.blaster.api.data.CardData
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenter
import cool.blaster.util.logEvent
import cool.blaster.util.loge

import okhttp3.Response

import java.io.FileNotFoundException

class UploadPhoto(uri: Uri, private val fakeCard: CardData) : Method<CardData>("photo/create_card", "POST") {
    init {
        setUri(uri)
        setParam("order", fakeCard.order)
        // A null text is sent as an empty string.
        setParam("text", fakeCard.text ?: "")
        setParam("color", fakeCard.color)
        setParam("upload_hash", fakeCard.id)
    }

    override fun onPreExecute() {
        // Seeding 0 before any progress arrives lets listeners show the card as uploading at once.
        API.progressCache[fakeCard.id] = 0f
        NotificationCenter.postNotificationUI(NotificationCenter.progressUpload, fakeCard.id, 0f)
    }

    override fun onProgress(progress: Float) {
        super.onProgress(progress)

        API.progressCache[fakeCard.id] = progress
        NotificationCenter.postNotificationUI(NotificationCenter.progressUpload, fakeCard.id, progress)
    }

    override fun onPostExecute(data: CardData?, response: Response) {
        super.onPostExecute(data, response)

        // Only a non-null result clears the progress entry and replaces the local card.
        if (data != null) {
            API.progressCache.remove(fakeCard.id)
            this@UploadPhoto.onPostExecution(data, response)
        }
    }

    override fun onError(error: ApiError) {
        super.onError(error)

        loge(msg = "Can't upload photo. Reason: ${error.message}")
        API.progressCache.remove(fakeCard.id)
        logEvent("upload_photo_error", "error", error.message)
        // A duplicate-file rejection (HTTP 400 with exactly that message) and a missing local file
        // both drop the local card and refresh the profile. Any other error keeps the card and
        // posts errorCardUpload with its id.
        if (error.httpCode == 400 && error.message == "file is duplicated") {
            AccountManager.removeCard(fakeCard.id)
            NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, AccountManager.user)
        } else if (error.exception is FileNotFoundException) {
            AccountManager.removeCard(fakeCard.id)
            NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, AccountManager.user)
        } else {
            NotificationCenter.postNotificationUI(NotificationCenter.errorCardUpload, fakeCard.id)
        }
    }

    /**
     * Removes the local card before adding the server card, then tells listeners which id was
     * replaced. The logged duration is in seconds between request sent and response received: sent
     * at 1000 ms and received at 3500 ms gives 2.5.
     */
    private fun onPostExecution(data: CardData, response: Response) {
        val am = AccountManager
        am.removeCard(fakeCard.id)
        am.addCard(data)
        NotificationCenter.postNotificationUI(NotificationCenter.cardUploaded, fakeCard.id, data)
        logEvent("upload_photo_success", "duration",
                (response.receivedResponseAtMillis - response.sentRequestAtMillis) / 1000f)
    }
}
