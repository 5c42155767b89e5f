/*
 * Delivers each value from setValue to an observer only once, so it is not delivered again on
 * resubscribe or restart. setValue raises the pending flag, and the wrapper clears it before
 * forwarding. call() fires the event with null.
 */
package cool.blaster.ui.common

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val mPending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // While any observer is active, this owner's earlier observers are removed before the new
        // wrapper is added.
        if (hasActiveObservers()) {
            try {
                removeObservers(owner)
            } catch (ex: Exception) {
            }
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T> { t ->
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        mPending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
        setValue(null)
    }
}
