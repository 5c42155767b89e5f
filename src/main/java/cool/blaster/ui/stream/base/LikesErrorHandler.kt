package cool.blaster.ui.stream.base

import kotlinx.coroutines.flow.FlowCollector

/**
 * This neither emits a fallback value nor rethrows the throwable.
 */
internal suspend fun FlowCollector<String>.handleLikesError(it: Throwable) {
    // Errors of the likes flow are ignored.
}
