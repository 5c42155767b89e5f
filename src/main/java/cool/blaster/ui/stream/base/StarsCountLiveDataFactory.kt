package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.asLiveData

import cool.blaster.util.mergeLiveData

/**
 * Each call builds a new LiveData with its own balance subscription; nothing is cached between
 * calls.
 */
class StarsCountLiveDataFactory(
    val viewModel: BaseStreamViewModel,
) : (() -> LiveData<Int>) {

    // Stars from the loaded stream data, merged with live balance updates for that stream
    override fun invoke(): LiveData<Int> = mergeLiveData(
        Transformations.map(viewModel.data, StarsCountMapper()),
        StarsCountMapFlow(
            StarsBalanceFilterFlow(
                upstream = StreamsManagerProvider().observeBalance(),
                factory = this,
            )
        ).asLiveData(),
    )
}
