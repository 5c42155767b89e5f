package cool.blaster.ui.common.lce

import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Holds the screen state as LiveData: the loaded data plus one flag per visible screen or running
 * load, for the UI to observe.
 */
interface LceController<T> {

    /**
     * content data
     */
    val data: LiveData<T>

    /**
     *  loading screen is visible
     */
    val isLoading: LiveData<Boolean>

    /**
     *  error screen is visible
     */
    val isErrorVisible: LiveData<Boolean>

    /**
     *  content screen is visible
     */
    val isContentVisible: LiveData<Boolean>

    /**
     *  empty screen is visible
     */
    val isEmptyVisible: LiveData<Boolean>

    /**
     *  auth required stub is visible
     */
    val isAuthRequiredStubVisible: LiveData<Boolean>

    /**
     *  retry loading is in progress
     */
    val isRetryLoading: LiveData<Boolean>

    /**
     *  refresh is in progress
     */
    val isRefreshing: LiveData<Boolean>

    /**
     *  pull to refresh is allowed
     */
    val isRefreshEnabled: LiveData<Boolean>

    /**
     *  notify UI to show error message
     */
    val showErrorMsg: LiveData<String?>

    /**
     * Setup data source and error handling
     */
    fun setup(
        scope: CoroutineScope,
        loadData: Flow<T?>,
        changesData: Flow<T> = emptyFlow(),
        handleError: (Throwable) -> Unit = ::handleError,
        refresh: Boolean = true
    )

    /**
     * Reset state
     */
    fun reset()

    /**
     * Trigger new refresh
     */
    fun refresh()

    /**
     * This is setup's default handleError. The default is a bound reference, so an implementation
     * that overrides this method also changes setup's default error handling.
     */
    fun handleError(th: Throwable?)
}
