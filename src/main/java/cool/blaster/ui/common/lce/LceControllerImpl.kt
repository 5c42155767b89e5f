package cool.blaster.ui.common.lce

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.app.Application
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.util.and
import cool.blaster.util.filterNotNull
import cool.blaster.util.isNotNull
import cool.blaster.util.isNotNullOrEmpty
import cool.blaster.util.isNull
import cool.blaster.util.isNullOrEmpty
import cool.blaster.util.loge
import cool.blaster.util.minimumEachDelay
import cool.blaster.util.not
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Class for common screen load/content/error logic
 *
 * @param isAuth users authentication status
 * @param authChanges users authentication status changes flow
 */
open class LceControllerImpl<T>(
    isAuth: Boolean = true,
    private val authChanges: Flow<Boolean>? = null
) : LceController<T> {

    companion object {
        private const val MINIMUM_LOAD_EXECUTION = 500L
        private const val START_UP_LOADING_DELAY = 400L
    }

    /** authentication status */
    private val _isAuth = MutableLiveData(isAuth)

    /** refresh data indicator */
    protected val _isRefresh = MutableLiveData(false)

    /** data */
    private val _data = MutableLiveData<T>(null)

    /** error */
    private val _error = MutableLiveData<Throwable>(null)

    /** whether the start-up loading delay has passed */
    private val _isStartUpDelayed = liveData {
        // Emits false, then true after START_UP_LOADING_DELAY (400 ms).
        emit(false)
        delay(START_UP_LOADING_DELAY)
        emit(true)
    }

    /**
     * The null set by reset() never reaches observers of this stream.
     */
    override val data = _data.filterNotNull().distinctUntilChanged()

    /**
     * Shown only after the 400 ms start-up delay, so a load finishing sooner never shows a
     * spinner.
     */
    override val isLoading =
        (_isAuth and _isRefresh and _error.isNull() and _data.isNull() and _isStartUpDelayed).distinctUntilChanged()

    override val isRefreshing =
        (_isAuth and _isRefresh and _data.isNotNull() and _isStartUpDelayed).distinctUntilChanged()

    /**
     * Unlike isLoading, this does not wait for the start-up delay.
     */
    override val isRetryLoading =
        (_isAuth and _isRefresh and _error.isNotNull() and _data.isNull()).distinctUntilChanged()

    override val isRefreshEnabled = (_isAuth and _data.isNotNull()).distinctUntilChanged()

    override val isContentVisible = (_isAuth and _data.isNotNullOrEmpty()).distinctUntilChanged()

    override val isEmptyVisible = (
            _isAuth and
                    !isLoading and _data.isNullOrEmpty() and _error.isNull() and _isStartUpDelayed
            ).distinctUntilChanged()

    /**
     * When data is already shown, errors reach the user only through showErrorMsg.
     */
    override val isErrorVisible = (_error.isNotNull() and _data.isNull()).distinctUntilChanged()

    override val isAuthRequiredStubVisible = (!_isAuth).distinctUntilChanged()

    override val showErrorMsg = SingleLiveEvent<String>()

    override fun setup(
        scope: CoroutineScope,
        loadData: Flow<T?>,
        changesData: Flow<T>,
        handleError: (Throwable) -> Unit,
        refresh: Boolean
    ) {
        // Each call to setup launches four more collectors that live as long as the scope.
        scope.launch {
            /** post the value from changesData flow into the [_data] */
            changesData.collect { _data.postValue(it) }
        }
        scope.launch {
            /** subscribe the refresh event */
            _isRefresh.asFlow()
                /** skip the data changes when refresh is not triggered */
                .filter { it }
                /** emission of data changes is not required */
                .map {  }
                /** asynchronous load of data */
                .flatMapMerge {
                    /** observe the data load */
                    loadData
                        .run {
                            /** first load (no data and no error) or the start-up delay has not passed yet - there is no delay */
                            if (_data.value == null && _error.value == null || _isStartUpDelayed.value == false) this
                            /** otherwise each load takes at least the minimum time, so the screen updates smoothly */
                            else minimumEachDelay(this, MINIMUM_LOAD_EXECUTION)
                        }
                        /** error handling */
                        .catch { throwable ->
                            handleError(throwable)

                            // The collect block is skipped for a failed load, so the refresh flag
                            // must be cleared here or the loading indicators would stay on.
                            _isRefresh.postValue(false)
                        }
                }
                .collect {
                    // Clearing the flag first lets the next refresh() pass the filter again; a
                    // false value never starts a load.
                    _isRefresh.postValue(false)

                    /** in case of an empty download and an existing screen data - do not update the data */
                    if (_data.value == null || it != null) {
                        /** clear the error */
                        if (it != null) _error.postValue(null)
                        /** post data update */
                        _data.postValue(it ?: changesData.firstOrNull())
                    }
                }
        }
        scope.launch {
            /** merge the authentication status changes if it exists */
            authChanges?.collect { _isAuth.postValue(it) }
        }
        scope.launch {
            _isAuth.asFlow()
                .filter { it }
                .run {
                    // drop(1) applies after the filter, so without refresh the first true status
                    // starts no load and only a later sign-in does.
                    if (!refresh) drop(1)
                    else this
                }
                .collect { _isRefresh.postValue(it) }
        }
    }

    /**
     * Unlike a successful load, this leaves any current error in place.
     */
    fun submitData(data: T) {
        _data.postValue(data)
    }

    override fun refresh() {
        _isRefresh.postValue(true)
    }

    override fun reset() {
        // Uses setValue instead of postValue, so it takes effect at once and must run on the main
        // thread.
        _isRefresh.value = false
        _data.value = null
        _error.value = null
    }

    override fun handleError(th: Throwable?) {
        // A null argument clears the error and returns before any logging or message.
        _error.postValue(th)

        if (th == null) return
        loge("error while load on screen", th)
        th.printStackTrace()

        val msg = if (th is ServerErrorException) {
            Application.context!!.resources.getString(cool.blaster.R.string.card_uploading_error)
        } else {
            Application.context!!.resources.getString(cool.blaster.R.string.toast_error_internal)
        }

        showErrorMsg.postValue(msg)
    }
}
