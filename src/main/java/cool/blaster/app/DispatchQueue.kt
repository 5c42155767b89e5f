package cool.blaster.app

import android.os.Handler
import android.os.HandlerThread

/**
 * A named background thread with its own looper; runnables posted to it run one at a time, in
 * order.
 */
class DispatchQueue(name: String) : HandlerThread(name) {

    private val handler: Handler

    init {
        start()
        handler = Handler(looper)
    }

    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postRunnable(runnable: Runnable, delay: Long) {
        handler.postDelayed(runnable, delay)
    }
}
