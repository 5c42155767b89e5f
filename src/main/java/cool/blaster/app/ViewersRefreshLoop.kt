/*
 * Reloads a stream's viewers until cancelled, ignoring load errors and pausing five seconds after
 * each load.
 */
package cool.blaster.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

suspend fun viewersRefreshLoop(streamId: Long) {
    while (true) {
        StreamsManager.loadViewers(streamId).catch { }.collect()
        delay(5000)
    }
}
