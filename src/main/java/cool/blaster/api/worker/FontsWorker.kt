/*
 * Downloads a fixed set of font files into their cache files in the background through
 * WorkManager. start enqueues one constrained one-time request, and doWork fetches each font that
 * is not cached yet. Every run reports success.
 */
package cool.blaster.api.worker

import android.content.Context

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import cool.blaster.api.API
import cool.blaster.api.data.FontData

/**
 * Fonts saving worker
 * */
class FontsWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // A font is downloaded only when isCached is false, and a failed download marks its cache
        // file for deletion when the JVM exits.
        fonts.forEach { font ->
            if (!font.isCached() && !API.download(font.url, font.cacheFile)) {
                font.cacheFile.deleteOnExit()
            }
        }

        // Success is returned even after failed downloads, so WorkManager never retries this work.
        return Result.success()
    }

    companion object {

        /** Fonts cache info list */
        private val fonts = arrayOf(
            FontData(name = "arial_rounded_regular.otf"),
            FontData(name = "comic_sans_ms.ttf"),
            FontData(name = "georgia.ttf"),
            FontData(name = "google_sans_medium.ttf"),
            FontData(name = "prata_regular.ttf"),
            FontData(name = "racifico_regular.ttf"),
            FontData(name = "verveine_corp.otf"),
            FontData(name = "roboto_black_italic.ttf"),
            FontData(name = "roboto_slab_regular.ttf"),
        )

        /**
         * Start fonts caching
         *
         * @param context [Context]
         * */
        fun start(context: Context) {
            // This uses plain enqueue rather than unique work, so each call to start adds another
            // request.
            OneTimeWorkRequestBuilder<FontsWorker>().run {
                setConstraints(API.constraintsWorWorker())
                build()
            }.also {
                WorkManager.getInstance(context).enqueue(it)
            }
        }
    }

}
