package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import cool.blaster.util.mergeLiveData
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class ViewersCount(private val model: BaseStreamViewModel) : () -> LiveData<Int> {
    override fun invoke(): LiveData<Int> {
        val currStream = model.stream.map { it.viewersCount; }
        // Live updates, only those that belong to the current streamer
        val liveCount = model.streamsManager.observeViewersCount()
            .filter { it.streamer.id == model.streamer.id }
            .map { it.count }
            .asLiveData()

        // The live flow emits only on updates, so the stream's own count supplies a value before
        // the first update arrives.
        return mergeLiveData(
            currStream, liveCount
        )
    }


}
