/*
 * Uploads a locally created card, photo or video, as background work that is keyed by the card id.
 * goImage and goVideo first drop cards already uploaded and skip cards whose work is running, then
 * goWork enqueues unique work named after the id. doWork loads the card, builds the matching
 * upload method and maps its result to success, retry or failure. For video, the in-flight method
 * is kept in a field so that onStopped can cancel it.
 */
package cool.blaster.api.worker

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.facebook.spectrum.image.ImageSize

import cool.blaster.api.API
import cool.blaster.api.method.UploadPhoto
import cool.blaster.api.method.UploadVideo
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.CreateCardController
import cool.blaster.app.MediaController
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.sendThrowable
import cool.blaster.util.toFile
import cool.camera.BlasterUtil
import cool.video.VideoInfo

import java.util.concurrent.TimeUnit

class UploadWorker(
  appContext: Context,
  workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
  companion object {
    const val SLIDESHOW_ID = "slideshow_id_key"
    const val CARD_ID_KEY = "card_id"

    /**
     * The unique name and tag are both the card id as a string. REPLACE supersedes any pending
     * work for that card, and the exponential backoff starts at 10 seconds and doubles: 10 s, 20
     * s, 40 s.
     */
    private fun goWork(data: Data, cardId: Long) {
      val request = OneTimeWorkRequestBuilder<UploadWorker>()
        .setInputData(data)
        .setConstraints(API.constraintsWorWorker())
        .setBackoffCriteria(
          BackoffPolicy.EXPONENTIAL,
          10000,
          TimeUnit.MILLISECONDS
        )
        .addTag(cardId.toString())
        .build()

      logd(msg = "goWork")
      Application.workManager
        .beginUniqueWork(
          cardId.toString(),
          ExistingWorkPolicy.REPLACE,
          request
        )
        .enqueue()
    }

    /**
     * The uploaded check comes first so that stale duplicates and metadata are cleaned even when
     * nothing is enqueued.
     */
    fun goImage(id: Long) {
      val logTag: Companion = this
      val controller = AccountManager
      if (controller.isFakeCardAlreadyUploaded(id)) {
        logTag.loge(msg = "Don't need to upload card. Reason: card is already uploaded")
        controller.removeDuplicates()
        CreateCardController.removeFakeCardMeta(id)
        return
      }
      if (isWorkInProgress(id)) {
        logTag.loge(msg = "Don't need to upload card. Reason: same worker is already running")
        return
      }
      val data = Data.Builder()
        .putLong(CARD_ID_KEY, id)
        .build()

      goWork(data, id)
    }

    /**
     * The slideshow id defaults to -1, the same default doWork uses when reading it, so an absent
     * slideshow looks the same either way.
     */
    fun goVideo(id: Long, slideshow: Long = -1) {
      val logTag: Companion = this
      val controller = AccountManager
      if (controller.isFakeCardAlreadyUploaded(id)) {
        logTag.loge(msg = "Don't need to upload card. Reason: card is already uploaded")
        controller.removeDuplicates()
        CreateCardController.removeFakeCardMeta(id)
        return
      }
      if (isWorkInProgress(id)) {
        logTag.loge(msg = "Don't need to upload card. Reason: same worker is already running")
        return
      }
      val data = Data.Builder()
        .putLong(CARD_ID_KEY, id)
        .putLong(SLIDESHOW_ID, slideshow)
        .build()

      goWork(data, id)
    }

    /**
     * Each access builds a new request. It requires only a connected network, uses the same
     * backoff as goWork and has no input data or tag.
     */
    val uploadVideoRequest: OneTimeWorkRequest
      get() {
        val result =
          OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
              Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            )
            .setBackoffCriteria(
              BackoffPolicy.EXPONENTIAL,
              10000,
              TimeUnit.MILLISECONDS
            )

        return result.build()
      }

    /**
     * Returns true if any work under the card's unique name is running. It waits for the current
     * work infos to be read. Work waiting to retry is replaced, so a retry tap starts it at once.
     */
    fun isWorkInProgress(cardId: Long): Boolean {
      Application.workManager
        .getWorkInfosForUniqueWork(cardId.toString())
        .get()
        ?.let {
          it.forEach {
            val iStr = it.toString()
            logd("UploadWorker", iStr)
            // Only RUNNING counts here.
            if (it.state == WorkInfo.State.RUNNING) {
              return true
            }
          }
          return false
        }
      // A null list of work infos is treated as no work.
      return false
    }
  }

  /**
   * Only video uploads are stored here. It stays null for photos and before the method is built.
   */
  private var request: UploadVideo? = null

  override fun doWork(): Result {
    val controller = AccountManager
    // If the key is missing, the id is -1. An id with no matching card ends as failure and is
    // never retried.
    val id = inputData.getLong(CARD_ID_KEY, -1)
    val card = controller.getFakeCardById(id) ?: return Result.failure()
    val file = card.uri.toFile()

    try {
      if (card.isVideo()) {
        // A video whose info cannot be read fails permanently instead of retrying.
        val videoInfo = VideoInfo.get(file) ?: return Result.failure()
        val cardMeta = CreateCardController.getFakeCardMetaById(card.id)
        // Tab 1 is used when the card has no metadata.
        val from = cardMeta?.createdFromTab ?: 1
        val method = UploadVideo(
          file = file,
          fakeCard = card,
          fromTab = from,
          music = cardMeta?.music,
          slideshowTemplateId = inputData.getLong(SLIDESHOW_ID, -1),
          tagId = cardMeta?.tag?.id ?: -1,
          list = cardMeta?.textStickers
        )
        request = method
        val result = method.execute(5)

        if (result.first != null) {
          // success!
        } else {
          // client errors mean the card can never be uploaded, so drop it
          if (result.second?.httpCode in 400..499) {
            controller.removeCard(card.id)
            return Result.failure()
          } else {
            // Any other error, including one with no HTTP code, is retried. For example, 503
            // retries, while 404 removes the card.
            return Result.retry()
          }
        }
      } else if (card.isPhoto()) {
        // Photos are resized to 720×1280 before upload. Unlike video, every upload failure is
        // retried.
        val outputFile = MediaController.resize(card.uri, ImageSize(720, 1280))
        val method = UploadPhoto(uri = outputFile, fakeCard = card)
        val result = method.execute()
        if (result.first != null) {
          // success!
        } else {
          return Result.retry()
        }
      }
    } catch (t: Throwable) {
      // Any exception is reported and then retried with backoff.
      sendThrowable(t)
      return Result.retry()
    }

    // The cache is cleared only on success, which includes a card that is neither video nor photo.
    BlasterUtil.clearCache()
    return Result.success()
  }

  override fun onStopped() {
    super.onStopped()
    Log.e("UploadWorker", "onStopped")
    // This stops an in-flight video upload when WorkManager stops the worker.
    request?.cancel()
  }
}
