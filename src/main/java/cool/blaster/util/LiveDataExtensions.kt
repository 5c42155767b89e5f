/*
 * Builds derived LiveData from other LiveData: Boolean logic, null and empty checks, merging,
 * filtering, and combining two to four sources through a transform. Each helper wraps its source
 * in a MediatorLiveData or an androidx map. Mediator-based helpers set an initial value from the
 * source's current value where they compute one, then recompute on each emission. MediatorLiveData
 * only listens to its sources while it has an active observer, so results stay stale until
 * observed.
 */
package cool.blaster.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map

/**
 * Extension function & top-level function about LiveData.
 */

infix fun LiveData<Boolean>.and(secondLiveData: LiveData<Boolean>): LiveData<Boolean> {
    // Goes through combineLiveData, so the result stays unset until both sources hold non-null
    // values, and a repeat of the same Boolean is not emitted again.
    return combineLiveData(this, secondLiveData) { a, b -> a && b }
}

infix fun LiveData<Boolean>.and(bool: Boolean): LiveData<Boolean> {
    // The constant is captured once, so with bool false every emission maps to false.
    return this.map { it && bool }
}

infix fun LiveData<Boolean>.or(secondLiveData: LiveData<Boolean>): LiveData<Boolean> {
    return combineLiveData(this, secondLiveData) { a, b -> a || b }
}

operator fun LiveData<Boolean>.not(): LiveData<Boolean> {
    return this.map { !it }
}

/**
 * Gives Java callers a distinct static name, since the extension and this function would otherwise
 * compile to the same JVM signature.
 */
@JvmName("notOf")
fun not(liveData: LiveData<Boolean>): LiveData<Boolean> = liveData.not()

fun <T> LiveData<T>.isNotNull(): LiveData<Boolean> {
    return MediatorLiveData<Boolean>().apply {
        // An unset source has a null value, so the result starts as false at once instead of
        // waiting for an emission.
        value = this@isNotNull.value != null
        addSource(this@isNotNull) { value = it != null }
    }
}

@JvmName("isNotNullOf")
fun <T> isNotNull(liveData: LiveData<T>): LiveData<Boolean> = liveData.isNotNull()

fun <T> LiveData<T>.isNull(): LiveData<Boolean> {
    return MediatorLiveData<Boolean>().apply {
        value = this@isNull.value == null
        addSource(this@isNull) { value = it == null }
    }
}

/**
 * Collections are judged by size and everything else only by null, so an emptyList gives false but
 * an empty String gives true.
 */
fun <T> LiveData<T>.isNotNullOrEmpty(): LiveData<Boolean> {
    return MediatorLiveData<Boolean>().apply {
        when (val value = this@isNotNullOrEmpty.value) {
            is Collection<*> -> this.value = value.isNotEmpty()
            else -> this.value = value != null
        }
        addSource(this@isNotNullOrEmpty) {
            this.value = when (it) {
                is Collection<*> -> it.isNotEmpty()
                else -> it != null
            }
        }
    }
}

/**
 * Same rule inverted: an empty Collection or null gives true, and any other value, including an
 * empty String, gives false.
 */
fun <T> LiveData<T>.isNullOrEmpty(): LiveData<Boolean> {
    return MediatorLiveData<Boolean>().apply {
        when (val value = this@isNullOrEmpty.value) {
            is Collection<*> -> this.value = value.isEmpty()
            else -> this.value = value == null
        }
        addSource(this@isNullOrEmpty) {
            this.value = when (it) {
                is Collection<*> -> it.isEmpty()
                else -> it == null
            }
        }
    }
}

/**
 * Emits whatever the most recently changed source emitted. Passing the same LiveData twice makes
 * addSource throw IllegalArgumentException, because each lambda is a new observer.
 */
fun <T> mergeLiveData(vararg liveDataArray: LiveData<T>): LiveData<T> {
    return MediatorLiveData<T>().apply {
        liveDataArray.forEach {
            addSource(it) { value = it }
        }
    }
}

fun <T> merge(vararg liveDataArray: LiveData<T>): LiveData<T> = mergeLiveData(*liveDataArray)

/**
 * Works like mergeLiveData but also adds the receiver as a source, after the arguments.
 */
fun <T> LiveData<T>.merge(vararg liveDataArray: LiveData<T>): LiveData<T> {
    return MediatorLiveData<T>().apply {
        liveDataArray.forEach {
            addSource(it) { value = it }
        }
        addSource(this@merge) { value = it }
    }
}

fun <T> LiveData<out T?>.filterNotNull(): LiveData<T> {
    return MediatorLiveData<T>().apply {
        // Sets no initial value when the source is null, so observers wait for the first non-null
        // emission.
        this@filterNotNull.value?.let { value = it }
        addSource(this@filterNotNull) { it?.let { value = it } }
    }
}

fun <T> LiveData<T>.filter(predicate: (T) -> Boolean): LiveData<T> {
    return MediatorLiveData<T>().apply {
        // Starts as null when the current value is null or fails the predicate. Later rejected
        // values keep the last accepted value instead of clearing it.
        value = this@filter.value?.takeIf(predicate)
        addSource(this@filter) {
            if (it != null && predicate(it)) {
                value = it
            }
        }
    }
}

/**
 * Each source's latest value is kept in a local captured by its lambda, and the transform runs
 * only when every slot is non-null.
 */
fun <T1, T2, R> combineLiveData(
        liveData: LiveData<T1>,
        liveData2: LiveData<T2>,
        transform: (T1, T2) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()

    var lastA: T1? = null
    var lastB: T2? = null

    mediator.addSource(liveData) { a: T1? ->
        if (a == null && mediator.value != null) {
            mediator.value = null
        }

        lastA = a
        // Example: if the first source emits true while lastB is still null, only lastA is stored;
        // when the second emits false, transform(true, false) runs.
        if (a != null && lastB != null) {
            mediator.value = transform(a, lastB!!)
        }
    }

    mediator.addSource(liveData2) { b: T2? ->
        if (b == null && mediator.value != null) {
            mediator.value = null
        }

        lastB = b
        if (lastA != null && b != null) {
            mediator.value = transform(lastA!!, b)
        }
    }

    // Suppresses equal consecutive results. For example, with and, true&&false and then
    // false&&false both give false, so only one false reaches observers.
    return mediator.distinctUntilChanged()
}

/**
 * Same rules as the two-source version: no output until all three hold non-null values, and any
 * source turning null clears the output.
 */
fun <T1, T2, T3, R> combineLiveData(
        liveData: LiveData<T1>,
        liveData2: LiveData<T2>,
        liveData3: LiveData<T3>,
        transform: (T1, T2, T3) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()

    var lastA: T1? = null
    var lastB: T2? = null
    var lastC: T3? = null

    mediator.addSource(liveData) { a: T1? ->
        if (a == null && mediator.value != null) {
            mediator.value = null
        }

        lastA = a
        if (a != null && lastB != null && lastC != null) {
            mediator.value = transform(a, lastB!!, lastC!!)
        }
    }

    mediator.addSource(liveData2) { b: T2? ->
        if (b == null && mediator.value != null) {
            mediator.value = null
        }

        lastB = b
        if (lastA != null && b != null && lastC != null) {
            mediator.value = transform(lastA!!, b, lastC!!)
        }
    }

    mediator.addSource(liveData3) { c: T3? ->
        if (c == null && mediator.value != null) {
            mediator.value = null
        }

        lastC = c
        if (lastA != null && lastB != null && c != null) {
            mediator.value = transform(lastA!!, lastB!!, c)
        }
    }

    return mediator.distinctUntilChanged()
}


/**
 * Four-source form of the same pattern. Each lambda stores its own value and needs the other three
 * last values non-null before it calls transform.
 */
fun <T1, T2, T3, T4, R> combineLiveData(
        liveData: LiveData<T1>,
        liveData2: LiveData<T2>,
        liveData3: LiveData<T3>,
        liveData4: LiveData<T4>,
        transform: (T1, T2, T3, T4) -> R
): LiveData<R> {
    val mediator = MediatorLiveData<R>()

    var lastA: T1? = null
    var lastB: T2? = null
    var lastC: T3? = null
    var lastD: T4? = null

    mediator.addSource(liveData) { a: T1? ->
        if (a == null && mediator.value != null) {
            mediator.value = null
        }

        lastA = a
        if (a != null && lastB != null && lastC != null && lastD != null) {
            mediator.value = transform(a, lastB!!, lastC!!, lastD!!)
        }
    }

    mediator.addSource(liveData2) { b: T2? ->
        if (b == null && mediator.value != null) {
            mediator.value = null
        }

        lastB = b
        if (lastA != null && b != null && lastC != null && lastD != null) {
            mediator.value = transform(lastA!!, b, lastC!!, lastD!!)
        }
    }

    mediator.addSource(liveData3) { c: T3? ->
        if (c == null && mediator.value != null) {
            mediator.value = null
        }

        lastC = c
        if (lastA != null && lastB != null && c != null && lastD != null) {
            mediator.value = transform(lastA!!, lastB!!, c, lastD!!)
        }
    }

    mediator.addSource(liveData4) { d: T4? ->
        if (d == null && mediator.value != null) {
            mediator.value = null
        }

        lastD = d
        if (lastA != null && lastB != null && lastC != null && d != null) {
            mediator.value = transform(lastA!!, lastB!!, lastC!!, d)
        }
    }

    return mediator.distinctUntilChanged()
}
