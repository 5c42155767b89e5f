package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.asLiveData

import cool.blaster.util.mergeLiveData

/**
 * Each call builds a new LiveData with its own viewers-count subscription; nothing is cached
 * between calls.
 */
class ViewersCountLiveDataFactory(
    val viewModel: BaseStreamViewModel,
) : () -> LiveData<Int> {

    // The live flow emits only on updates, so the loaded stream's own count supplies a value before
    // the first update arrives.
    override fun invoke(): LiveData<Int> = mergeLiveData(
        Transformations.map(viewModel.data, ViewersCountMapper()),
        ViewersCountMapFlow(
            ViewersCountFilterFlow(
                upstream = StreamsManagerProvider().observeViewersCount(),
                factory = this,
            )
        ).asLiveData(),
    )
}
