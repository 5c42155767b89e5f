/*
 * Schedules one background job under a fixed unique name, with the moment of scheduling stored in
 * its input data and the shared network constraints from API.
 */
package cool.blaster.api.worker

import android.content.Context

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import cool.blaster.api.API
import cool.blaster.util.logd
import cool.blaster.util.ts

class SendEmotionWorker(
  appContext: Context,
  workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

  companion object {
    const val LOG = "SendEmotionWorker"

    fun go(
      context: Context
    ) {
      logd(LOG, "go")
      val workManager = WorkManager.getInstance(context)
      val request = OneTimeWorkRequestBuilder<SendEmotionWorker>()
        .addTag(LOG)
        .setConstraints(API.constraintsWorWorker())
        .setInputData(Data.Builder().apply {
          // The scheduling time is stored under the key "ts" so the job carries when it was
          // requested.
          putLong("ts", ts())
        }.build())
        .build()
      // KEEP leaves an unfinished job with the same name in place, so repeated calls before it
      // ends enqueue nothing new.
      workManager.enqueueUniqueWork(LOG, ExistingWorkPolicy.KEEP, request)
    }

  }

  override fun doWork(): Result {

    return Result.success()
  }

}
