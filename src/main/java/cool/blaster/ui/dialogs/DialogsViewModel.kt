/*
 * Shows either the dialogs content or a no-login stub, based on the account's authorization state.
 * The init block posts the unauthorized state once, then collects auth changes and keeps the two
 * flags opposite.
 */
package cool.blaster.ui.dialogs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.app.AccountManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class DialogsViewModel : ViewModel() {

    private val accountManager: AccountManager = AccountManager

    val contentVisible = MutableLiveData<Boolean>()

    val noLoginStubVisible = MutableLiveData<Boolean>()

    init {

        // When already authorized, nothing is set here, so both flags stay empty until authChanges
        // emits.
        if (!accountManager.isAuthorized()) {
            noLoginStubVisible.postValue(true)
            contentVisible.postValue(false)
        }

        // reacting on auth changes

        viewModelScope.launch {
            // This collection stops when the ViewModel is cleared, because viewModelScope is
            // cancelled then.
            accountManager.authChanges().collect { authState ->
                contentVisible.value = authState
                noLoginStubVisible.value = !authState
            }
        }

    }

}
