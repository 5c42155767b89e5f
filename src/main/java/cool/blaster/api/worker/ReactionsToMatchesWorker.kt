/*
 * Fetches up to LIMIT users who reacted to the current user and sends an "angry" emotion on the
 * first card of each one who passes a filter. go enqueues the worker as unique work named LOG with
 * KEEP, and it passes the current ts() as input. doWork keeps the filter rules, counts the
 * requests that return a result, and shows the total in a toast.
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
import cool.blaster.api.data.CachedEmotion
import cool.blaster.api.method.Method
import cool.blaster.api.method.ReactionsToYou
import cool.blaster.api.method.SetEmotionRequest
import cool.blaster.util.logd
import cool.blaster.util.toast
import cool.blaster.util.ts

/**
 * Reactions to matches worker
 * */
class ReactionsToMatchesWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {

        /** Log prefix */
        const val LOG = "ReactionsToMatchesWorker"

        /** Maximum reactions count per request */
        const val LIMIT = 1000

        /** Last month timestamp */
        val lastMonth = ts() - 2592000000

        /** Maximum allowed distance */
        const val MAX_DISTANCE = 30.0

        fun go(context: Context) {

            logd(LOG, "go")

            OneTimeWorkRequestBuilder<ReactionsToMatchesWorker>().run {
                addTag(LOG)

                setConstraints(API.constraintsWorWorker())

                Data.Builder().run {
                    putLong("ts", ts())
                    build()
                }.also(::setInputData)

                build()
            }.also {
                // KEEP drops the new request while a run named LOG is still pending or running.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    LOG,
                    ExistingWorkPolicy.KEEP,
                    it
                )
            }

        }
    }

    override fun doWork(): Result {
        var matchesCount = 0
        // If execute gives a null first value or null users, the elvis branch shows "Error" and
        // returns failure.
        ReactionsToYou(limit = LIMIT)
            .execute()
            .first
            ?.users
            ?.also { usersList ->
                logd(LOG, "Reactions count: ${usersList.size}")
                // A user qualifies only with a non-empty card list, a known distance strictly
                // below 30.0 and lastOnline after the cutoff. A user at distance 30.0 is skipped,
                // and one at 12.5 with two cards gets the emotion on cards[0].
                usersList.forEach { user ->
                    user.cards?.let { cardsList ->
                        if (cardsList.isNotEmpty()
                            && user.distance != null && user.distance < MAX_DISTANCE
                            && user.lastOnline > lastMonth
                        ) {
                            // matchesCount grows only when the request's first value is non-null,
                            // but the "New match" log below is written either way.
                            SetEmotionRequest(
                                CachedEmotion(
                                    user.id,
                                    cardsList[0].id,
                                    "angry",
                                    "",
                                    0,
                                    ""
                                )
                            ).execute().first?.run { ++matchesCount }
                            logd(LOG, "New match! User: ${user.id}; Emotion: angry")
                        }
                    }
                }
                logd(LOG, "Matches count: $matchesCount")
                toast("Создано $matchesCount матчей!")
            }
            ?: toast("Error").run { return Result.failure() }
        return Result.success()
    }

}
