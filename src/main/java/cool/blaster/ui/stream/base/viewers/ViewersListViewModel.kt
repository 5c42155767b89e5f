/*
 * Keeps the stream whose viewers are listed. Its init passes to setup the view model scope, a load
 * of that stream's viewers and the viewers flow of the current stream. The data the sheet observes
 * comes through the LceControllerImpl delegate.
 */
package cool.blaster.ui.stream.base.viewers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl

class ViewersListViewModel(
    val stream: StreamData
) : ViewModel(), LceController<StreamViewersData> by LceControllerImpl() {

    private val streamsManager = StreamsManager

    init {
        setup(
            viewModelScope,
            streamsManager.loadViewers(stream.id),
            streamsManager.observeViewersCurrentStream()
        )
    }
}
