/*
 * Schedules a unique background job and offers helpers that count or check a user's cards by kind.
 * go enqueues the job under the LOG name, and a pending job with that name keeps its place. doWork
 * does nothing and returns success. The helpers only read user.cards and return 0 or false when it
 * is null or empty.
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
import cool.blaster.api.data.UserData
import cool.blaster.util.logd
import cool.blaster.util.ts

/**
 * Messaging worker
 * */
class MessagingBotWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {

        /** Log prefix */
        const val LOG = "MessagingBotWorker"

        fun go(context: Context) {

            logd(LOG, "go")

            // The request carries the current ts() value as input data under the key "ts".
            OneTimeWorkRequestBuilder<MessagingBotWorker>().run {
                addTag(LOG)

                setConstraints(API.constraintsWorWorker())

                Data.Builder().run {
                    putLong("ts", ts())
                    build()
                }.also(::setInputData)

                build()
            }.also {
                // With KEEP, a call made while work named LOG is still pending or running is
                // dropped.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    LOG,
                    ExistingWorkPolicy.KEEP,
                    it
                )
            }
        }

        fun getPhotoCardsCount(user: UserData): Int {
            var count = 0

            user.cards?.takeIf {
                it.isNotEmpty()
            }?.forEach { card ->
                if (card.isPhoto()) ++count
            }

            return count
        }

        /**
         * Counts photos and slideshow videos, which is the complement of videoCardsCount. For a
         * photo, a slideshow video and a plain video it gives 2, and videoCardsCount gives 1.
         */
        fun getNoVideoCardsCount(user: UserData): Int {
            var count = 0

            user.cards?.takeIf {
                it.isNotEmpty()
            }?.forEach { card ->
                if (!card.isVideo() || card.slideshowTemplateId != null)
                    ++count
            }

            return count
        }

        fun videoCardsCount(user: UserData): Int {
            var count = 0

            user.cards?.takeIf {
                it.isNotEmpty()
            }?.forEach { card ->
                if (card.isVideo() && card.slideshowTemplateId == null)
                    ++count
            }

            return count
        }

        /**
         * Returns true at the first video card whose timelines list is non-empty.
         */
        fun haveInterview(user: UserData): Boolean {
            user.cards?.takeIf {
                it.isNotEmpty()
            }?.forEach { card ->
                if (card.isVideo() && !card.timelines.isNullOrEmpty()) {
                    return true
                }
            }

            return false
        }

        /**
         * Returns true at the first video card that has a slideshowTemplateId.
         */
        fun haveSlideshow(user: UserData): Boolean {
            user.cards?.takeIf {
                it.isNotEmpty()
            }?.forEach { card ->
                if (card.isVideo() && card.slideshowTemplateId != null) {
                    return true
                }
            }

            return false
        }
    }

    override fun doWork(): Result {
        return Result.success()
    }

}
