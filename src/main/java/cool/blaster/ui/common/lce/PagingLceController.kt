package cool.blaster.ui.common.lce

import androidx.lifecycle.LiveData
import cool.blaster.ui.common.SingleLiveEvent

interface PagingLceController<T, Page : PagingLceController.Page<T>> : LceController<List<T>> {

    /**
     *  last loaded page
     */
    val lastPage: LiveData<Page?>

    /**
     * This is false until a page has loaded, because a null lastPage does not count as the end.
     */
    val isEndReached: Boolean
        get() = lastPage.value?.isEndReached == true

    /**
     *  page is loading
     */
    val pageIsLoading: LiveData<Boolean>

    /**
     *  error loading page is visible
     */
    val pageErrorVisible: LiveData<Boolean>

    /**
     *  scroll view to top
     */
    val scrollToTop: SingleLiveEvent<Unit>

    /**
     * Load next page
     */
    fun nextPage()

    /**
     * A single loaded chunk. When isEndReached is true, no further pages are requested.
     */
    interface Page<T> {
        val items: List<T>

        val isEndReached: Boolean
    }
}
