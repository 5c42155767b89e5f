/*
 * Stores a stream url in the view model once, taken from the first non-null url that data yields
 * while the stream is not finished.
 */
package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import cool.blaster.api.data.stream.StreamData
import cool.blaster.util.filter
import cool.blaster.util.filterNotNull
import kotlinx.coroutines.flow.collect

class StreamUrlSync(
    private val viewModel: BaseStreamViewModel
) {

    suspend fun collectStreamUrl() {
        viewModel
            .data
            .map(StreamData::url)
            .filterNotNull()
            // Take a url only while the stream is running and none is set yet
            .filter {
                // A null isStreamFinish counts as not finished; once _streamUrl holds a url, every
                // later url is dropped until it is cleared.
                viewModel.isStreamFinish.value != true && viewModel._streamUrl.value == null
            }
            .distinctUntilChanged()
            .asFlow()
            .collect {
                viewModel._streamUrl.value = it
            }
    }
}
