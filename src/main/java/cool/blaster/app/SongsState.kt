/*
 * Holds paging state: an atomic running flag, an atomic page counter and a plain end-reached flag.
 */
package cool.blaster.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

data class SongsState(
        val isRunning: AtomicBoolean = AtomicBoolean(false),
        val currentPage: AtomicInteger = AtomicInteger(0),
        var isEndReached: Boolean = false,

        )
