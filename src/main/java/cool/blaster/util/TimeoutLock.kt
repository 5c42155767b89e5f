package cool.blaster.util

import android.os.SystemClock

/**
 * A lock that releases itself timeoutMillis after it was taken.
 */
class TimeoutLock(private val timeoutMillis: Long) {

    private var lockedAt = 0L

    fun isLocked(): Boolean {
        return lockedAt != 0L && SystemClock.elapsedRealtime() - lockedAt < timeoutMillis
    }

    /**
     * True when the lock was already held. Otherwise it is taken now and false is returned.
     */
    @Synchronized
    fun checkAndMaybeLock(): Boolean {
        if (isLocked()) {
            return true
        }
        lockedAt = SystemClock.elapsedRealtime()
        return false
    }
}
