/*
 * Extension helpers for kotlinx Flow: zip and combine overloads that join values into a Pair, a
 * Triple or a list, an operator that spaces out emissions, and an operator that batches values
 * into lists. Each helper is built on the library operators zip, combine, catch, onEach, produce,
 * ticker and select.
 */
package cool.blaster.util

import android.os.SystemClock
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.zip
import kotlinx.coroutines.selects.select

fun <T1, T2> zip(
    first: Flow<T1>,
    second: Flow<T2>
): Flow<Pair<T1, T2>> {
    return zip(first, second) { t1: T1, t2: T2 ->
        t1 to t2
    }
}

fun <T1, T2, R> zip(
    first: Flow<T1>,
    second: Flow<T2>,
    transform: suspend (t1: T1, t2: T2) -> R
): Flow<R> {
    return first.zip(second, transform)
}

fun <T1, T2, T3> zip(
    first: Flow<T1>,
    second: Flow<T2>,
    third: Flow<T3>
): Flow<Triple<T1, T2, T3>> {
    return zip(first, second, third) { t1: T1, t2: T2, t3: T3 ->
        Triple(t1, t2, t3)
    }
}

fun <T1, T2, T3, R> zip(
    first: Flow<T1>,
    second: Flow<T2>,
    third: Flow<T3>,
    transform: suspend (t1: T1, t2: T2, t3: T3) -> R
): Flow<R> {
    // Pairs the first two flows, then zips those pairs with the third, so output ends when the
    // shortest of the three completes.
    return first.zip(second, { t1: T1, t2: T2 -> t1 to t2 })
        .zip(third, { (t1: T1, t2: T2), t3: T3 -> transform(t1, t2, t3) })
}

fun <T, R> zip(
    vararg flows: Flow<T>,
    transform: suspend (List<T>) -> R
): Flow<R> = when (flows.size) {
    // Throws IllegalStateException as soon as the function is called, not when the flow is
    // collected.
    0 -> error("No flows")
    1 -> flows[0].map { transform(listOf(it)) }
    2 -> flows[0].zip(flows[1]) { v1: T, v2: T -> transform(listOf(v1, v2)) }
    else -> {
        // Grows the list by one element for each extra flow. With four flows the values become [a,
        // b], then [a, b, c], then [a, b, c, d], and plus copies the list at each step.
        @Suppress("UNCHECKED_CAST")
        flows[0].zip(flows[1]) { v1: T, v2: T -> listOf<T>(v1, v2) }
            .let { listFlow ->
                (2 until flows.size).fold(listFlow) { flow, i: Int ->
                    flow.zip(flows[i]) { list: List<T>, value: T ->
                        list.plus(value)
                    }
                }
            }.map { transform(it) }
    }
}

fun <T1, T2> combine(
    first: Flow<T1>,
    second: Flow<T2>
): Flow<Pair<T1, T2>> {
    return first.combine(second) { t1: T1, t2: T2 ->
        t1 to t2
    }
}

fun <T1, T2, T3> combine(
    first: Flow<T1>,
    second: Flow<T2>,
    third: Flow<T3>
): Flow<Triple<T1, T2, T3>> {
    return combine(first, second, third) { t1: T1, t2: T2, t3: T3 ->
        Triple(t1, t2, t3)
    }
}

fun <T> Flow<T>.minimumEachDelay(timeMillis: Long): Flow<T> {
    // Set when the operator is applied, not when the flow is collected, and shared by every
    // collection of the returned flow.
    var lastEachTimeMillis = SystemClock.elapsedRealtime()
    val leftDelay = suspend {
        // With timeMillis 500 and 200 ms elapsed since the last value, left is 300, so the value
        // waits 300 ms.
        val left = timeMillis - (SystemClock.elapsedRealtime() - lastEachTimeMillis)
        if (left > 0) {
            delay(left)
        }
        // Reset after the wait, so the next gap is measured from this emission.
        lastEachTimeMillis = SystemClock.elapsedRealtime()
    }
    // An upstream error is held back for the same remaining interval before it is rethrown.
    return catch {
        leftDelay()
        throw it
    }.onEach {
        leftDelay()
    }
}

/**
 * Without this name, the extension and this function would compile to the same JVM signature.
 */
@JvmName("minimumEachDelayOf")
fun <T> minimumEachDelay(flow: Flow<T>, timeMillis: Long): Flow<T> = flow.minimumEachDelay(timeMillis)

@Suppress("EXPERIMENTAL_API_USAGE")
fun <T> Flow<T>.bufferTimeout(size: Int, timeoutMillis: Long): Flow<List<T>> {
    require(size > 0) { "Window size should be greater than 0" }
    require(timeoutMillis > 0) { "Duration should be greater than 0" }

    return flow<List<T>> {
        coroutineScope {
            val events = ArrayList<T>(size)
            // Ticks at a fixed rate no matter when values arrive, so a batch can be flushed sooner
            // than timeoutMillis after its first value.
            val tickerChannel = ticker(timeoutMillis)
            try {
                try {
                    //collecting in another coroutine, outside the select loop
                    val upstreamValues = produce {
                        this@bufferTimeout.collect { send(it) }
                    }
                    while (isActive) {
                        var hasTimedOut = false
                        select<Unit> {
                            upstreamValues.onReceive { event -> events.add(event) }
                            tickerChannel.onReceive { hasTimedOut = true }
                        }
                        // With size 3, a batch is flushed on its third value. A tick with one
                        // buffered value emits a one-element list, and a tick with an empty buffer
                        // emits nothing.
                        if (events.size == size || (hasTimedOut && !events.isEmpty())) {
                            // Copies the buffer, because events is cleared and reused.
                            emit(events.toList())
                            events.clear()
                        }
                    }
                } catch (e: ClosedReceiveChannelException) {
                    //upstream has completed, emit what is left
                    if (!events.isEmpty()) emit(events.toList())
                }
            } finally {
                // Stops the ticker's producer so it does not keep ticking after collection ends.
                tickerChannel.cancel()
            }
        }
    }
}
