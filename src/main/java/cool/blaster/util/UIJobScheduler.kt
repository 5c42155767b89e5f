package cool.blaster.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs small UI jobs on the main thread in submission order, spread over frames: each pass runs
 * jobs for at most 8 ms and posts the rest to the next pass, so a burst of binds does not drop
 * frames.
 */
object UIJobScheduler {

    private const val FRAME_BUDGET_MS = 8L

    private val handler = Handler(Looper.getMainLooper())
    private val jobs = ArrayDeque<() -> Unit>()
    private var isScheduled = false

    private val runJobs = Runnable {
        isScheduled = false
        val start = SystemClock.uptimeMillis()
        while (jobs.isNotEmpty() && SystemClock.uptimeMillis() - start < FRAME_BUDGET_MS) {
            jobs.removeFirst().invoke()
        }
        schedule()
    }

    fun submitJob(job: () -> Unit) {
        handler.post {
            jobs.addLast(job)
            schedule()
        }
    }

    private fun schedule() {
        if (!isScheduled && jobs.isNotEmpty()) {
            isScheduled = true
            handler.post(runJobs)
        }
    }
}
