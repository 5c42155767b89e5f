/*
 * Exposes the OBS stream link as LCE state by mapping an endless counter flow to link fetches and
 * passing that flow, with the view model's scope, to the delegated setup.
 */
package cool.blaster.ui.stream.obs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StreamFromObsViewModel : ViewModel(), LceController<String> by LceControllerImpl() {

    private val streamManager = StreamsManager

    init {
        // The sequence is unbounded, so the flow stops only when its collector stops.
        val intervalFlow = generateSequence(0) { it + 1 }.asFlow()
        // Loads the OBS stream link right away, then reloads it every 30 minutes
        val obsStreamLinkFlow = intervalFlow.map {
            if (it > 0) delay(TimeUnit.MINUTES.toMillis(30))
            // first() takes one value per tick, so each iteration is a single fetch rather than a
            // lasting subscription.
            streamManager.obsStreamLink().first()
        }

        setup(viewModelScope, obsStreamLinkFlow)
    }
}
