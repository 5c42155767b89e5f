package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.flow.merge

class FinishReasonLambda(
    private val model: BaseStreamViewModel,
) : Lambda<LiveData<String?>>(0), Function0<LiveData<String?>> {

    /**
     * Merges two sources of a finish reason: the reason id of finish events for the stream
     * currently shown, and the stream's own status once it is neither CREATED nor ONLINE, emitted
     * as the enum name. Null until either source emits.
     */
    override fun invoke(): LiveData<String?> = merge(
        BaseStreamViewModelFinishReasonIdMap(
            BaseStreamViewModelFinishReasonStreamFilter(model.streamsManager.observeFinish(), model)
        ),
        BaseStreamViewModelFinishReasonStatusNameMap(
            BaseStreamViewModelFinishReasonStatusFilter(FinishReasonMapNotNullFlow(model.data.asFlow()))
        ),
    )
        .asLiveData()
}
