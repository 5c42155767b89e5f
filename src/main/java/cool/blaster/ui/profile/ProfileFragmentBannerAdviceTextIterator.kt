package cool.blaster.ui.profile

import kotlin.sequences.SequenceScope

// Cycles through the ideas endlessly.
internal suspend inline fun <T> SequenceScope<T>.yieldBannerAdvice(ideas: List<T>) {
  // Never ends, so consumers must take a bounded number. An empty list loops without yielding, so
  // asking for the next item hangs.
  while (true) {
    yieldAll(ideas)
  }
}
