/*
 * Holds the load, content and error state of a finished stream's results, delegating that state
 * handling to LceControllerImpl. An already known StreamFinish is emitted through changesData, and
 * refresh is true only when none was passed in. loadData is built from finishStreamById for the
 * stream's id in either case.
 */
package cool.blaster.ui.stream.casting.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl

import kotlinx.coroutines.flow.flow

class StreamFinishViewModel(
    stream: StreamData,
    finish: StreamFinish?
) : ViewModel(), LceController<StreamFinish> by LceControllerImpl() {
    private val streamsManager = StreamsManager

    init {
        setup(
            scope = viewModelScope,
            loadData = streamsManager.finishStreamById(stream.id),
            changesData = flow {
                // With no finish passed in, this flow completes without emitting anything.
                if (finish != null) {
                    emit(finish)
                }
            },
            refresh = finish == null
        )
    }
}
