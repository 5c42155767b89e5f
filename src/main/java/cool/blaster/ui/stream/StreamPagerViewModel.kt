/*
 * Builds the pager's page list from the cached stream feed and makes sure the requested user has a
 * page. It also posts which position to select first. It then collects stream list changes, passed
 * through minimumEachDelay(500L), and appends only users not yet listed, so pages already shown
 * keep their positions. Clearing the model also clears the shared streams manager.
 */
package cool.blaster.ui.stream

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope

import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.util.minimumEachDelay

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class StreamPagerViewModel(
    userId: Long,
    preview: StreamData.Preview?
) : ViewModel() {

    private val streamsManager: StreamsManager by lazy { StreamsManager }

    private fun StreamData.toListItem() =
        StreamPageListItem(
            userId = user.id,
            preview = preview
        )

    private val _pages = MutableLiveData<List<StreamPageListItem>>()

    /**
     * Equal lists, compared by item data, are not emitted again.
     */
    val pages = _pages.distinctUntilChanged()

    val selectPagePosition = SingleLiveEvent<Int>()

    init {
        val items = streamsManager.streamFeed.streams.map { it.toListItem() }.toMutableList()
        val position = items.indexOfFirst { it.userId == userId }

        if (position == -1) {
            // A missing user is prepended: feed users [5, 7] and requested user 9 give [9, 5, 7],
            // with position 0 selected.
            items.add(0, StreamPageListItem(
                userId = userId,
                preview = preview ?: StreamData.Preview(null, null, null)
            ))
            _pages.postValue(items)
            selectPagePosition.postValue(0)
        } else {
            _pages.postValue(items)
            selectPagePosition.postValue(position)
        }

        viewModelScope.launch {
            streamsManager.streamListChanges()
                // Skip the first emission when the cached list is already shown
                .drop(count = if (items.isNotEmpty()) 1 else 0)
                .minimumEachDelay(500L)
                .collect { response ->
                    val nonNullItems = (_pages.value ?: emptyList()).toMutableList()
                    response.streams.forEach {
                        // Existing order is kept, and users already listed are skipped.
                        if (nonNullItems.none { item -> item.userId == it.user.id }) {
                            nonNullItems.add(it.toListItem())
                        }
                    }
                    _pages.postValue(nonNullItems)
                }
        }
    }

    override fun onCleared() {
        streamsManager.clear()
        super.onCleared()
    }
}
