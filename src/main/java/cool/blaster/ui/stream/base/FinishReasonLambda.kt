package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import cool.blaster.api.data.stream.StreamData
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class FinishReasonLambda(
    private val model: BaseStreamViewModel,
) : Lambda<LiveData<String>>(0), Function0<LiveData<String>> {

    /**
     * Merges two sources of a finish reason: finish events for the user currently shown in data,
     * and the stream's own status once it is BAN, emitted as the enum name.
     */
    override fun invoke(): LiveData<String> = merge(
        model.streamsManager
            .observeFinish()
            .filter { it.userId == model.data.value?.user?.id }
            .map { it.reason },
        FinishReasonMapNotNullFlow(
            model
                .data
                .asFlow()
        )
            .filter { it == StreamData.Status.BAN }
            .map { it.name },
    )
        .asLiveData()
}
