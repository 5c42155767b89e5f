/*
 * Drives the stream list screen. Loading, live changes and refresh come from the delegated LCE
 * controller, which is fed by the streams manager. Click handlers post one-shot navigation events
 * for the screen to observe.
 */
package cool.blaster.ui.stream.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamListResponse
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl

class StreamListViewModel(

) : ViewModel(), LceController<StreamListResponse> by LceControllerImpl() {

    private val streamsManager by lazy { StreamsManager }

    val openStreamViewingScreen = SingleLiveEvent<StreamData>()
    val openScreenByUrl = SingleLiveEvent<String>()
    val openStreamCastingScreen = SingleLiveEvent<Unit>()

    /**
     * Wires the controller once at construction, so its work runs in viewModelScope and is
     * cancelled when the ViewModel is cleared.
     */
    init {
        setup(
            scope = viewModelScope,
            loadData = streamsManager.loadStreamList(),
            changesData = streamsManager.streamListChanges()
        )
    }

    fun onItemClicked(stream: StreamData) {
        openStreamViewingScreen.postValue(stream)
    }

    fun onBannerClicked(url: String) {
        openScreenByUrl.postValue(url)
    }

    fun onOpenCastingStreamClicked() {
        openStreamCastingScreen.postValue(Unit)
    }

    /**
     * Every resume reloads the list through the delegated controller.
     */
    fun onResume() {
        refresh()
    }
}
