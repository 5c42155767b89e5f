/*
 * Starts app start-up work and relays in-app notification events to the UI for as long as the view
 * model lives. Both coroutines run in viewModelScope, so they are cancelled when the view model is
 * cleared.
 */
package cool.blaster.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.app.InAppNotificationManager
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.domain.interactors.InteractorsModule
import cool.blaster.domain.interactors.StartUpInteractor
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.util.loge
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val startUpInteractor: StartUpInteractor = InteractorsModule.startUpInteractor
    internal val inAppNotificationManager by lazy { InAppNotificationManager }

    val showNotification = SingleLiveEvent<InAppNotification?>()
    val hideNotification = SingleLiveEvent<Unit?>()

    init {
        viewModelScope.launch {
            startUpInteractor.execute()
        }
        // A non-null event is posted to showNotification and a null one to hideNotification, and
        // postValue allows delivery from any thread. An error in the flow is logged and ends
        // collection, so later events are not received.
        viewModelScope.launch {
            inAppNotificationManager
                .observeEvents()
                .catch { loge(message = "", throwable = it) }
                .collect { event ->
                    event?.let { showNotification.postValue(it) } ?: hideNotification.postValue(Unit)
                }
        }
    }
}
