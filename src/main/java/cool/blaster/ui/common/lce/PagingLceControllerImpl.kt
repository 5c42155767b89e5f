/*
 * Loads a list page by page on top of LceControllerImpl. A coroutine started in init watches the
 * refresh flag and the next-page flag, calls pageSource whenever either is set, and then replaces
 * or extends the data and clears both flags. nextPage only raises the next-page flag, and
 * handleError also records a page error.
 */
package cool.blaster.ui.common.lce

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.util.and
import cool.blaster.util.combine
import cool.blaster.util.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class PagingLceControllerImpl<T, Page : PagingLceController.Page<T>>(
    scope: CoroutineScope,
    val pageSource: (prevSize: Int, prevPage: Page?) -> Flow<Page>,
) : LceControllerImpl<List<T>>(), PagingLceController<T, Page> {

    private val _lastPage = MutableLiveData<Page?>()
    private val _isLoadingNextPage = MutableLiveData(false)
    private val _errorLoadingPage = MutableLiveData<Throwable?>()

    override val lastPage: MutableLiveData<Page?> = _lastPage

    override val pageIsLoading: LiveData<Boolean> = _isLoadingNextPage.and(!isEndReached)
    override val pageErrorVisible: LiveData<Boolean> = _errorLoadingPage.isNotNull()

    override val scrollToTop: SingleLiveEvent<Unit> = SingleLiveEvent()

    init {
        // data source node
        scope.launch {
            // The filter passes only when a flag is set, and flatMapConcat runs one pageSource
            // call at a time, in order.
            combine(
                _isRefresh.asFlow().distinctUntilChanged(),
                _isLoadingNextPage.asFlow().distinctUntilChanged()
            ).filter { (isRefresh, isLoadingMore) ->
                isRefresh || isLoadingMore
            }.flatMapConcat { (isRefresh, isLoadingMore) ->
                pageSource(
                    data.value?.size ?: 0,
                    lastPage.value.takeIf { isLoadingMore && !isRefresh }
                )
                    .catch {
                        // Clearing both flags after a failure lets nextPage or a refresh start a
                        // new load.
                        handleError(it)
                        _isLoadingNextPage.postValue(false)
                        _isRefresh.postValue(false)
                    }
                    .onEach { page ->
                        when {
                            // If both flags are set, refresh wins and replaces the list instead of
                            // appending to it.
                            isRefresh -> submitData(page.items)
                            isLoadingMore -> submitData(data.value.orEmpty() + page.items)
                        }
                        _errorLoadingPage.postValue(null)
                        _isLoadingNextPage.postValue(false)
                        _isRefresh.postValue(false)
                        _lastPage.postValue(page)
                    }
            }.collect()
        }
        refresh()
    }

    override fun nextPage() {
        // Ignores the call while a page or refresh is loading, or after the last page.
        if (_isLoadingNextPage.value != true && _isRefresh.value != true && !isEndReached) {
            _isLoadingNextPage.postValue(true)
        }
    }

    override fun handleError(e: Throwable?) {
        super.handleError(e)
        _errorLoadingPage.postValue(e)
    }
}
