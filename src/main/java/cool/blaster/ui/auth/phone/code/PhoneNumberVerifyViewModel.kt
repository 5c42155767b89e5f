/*
 * Verifies a phone code: once the typed code reaches six characters, it asks AccountManager to log
 * in or connect the phone using the stored phoneCodeHash. It then signals the view to open either
 * sign-up or home. Loading visibility is toggled around that flow, and any failure clears and
 * shakes the input and shows an error toast.
 */
package cool.blaster.ui.auth.phone.code

import android.content.res.Resources
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.R
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class PhoneNumberVerifyViewModel : ViewModel() {

    companion object {
        private const val CODE_LENGTH = 6
    }

    internal val accountManager = AccountManager
    private val resourceManager: Resources = Application.context!!.resources

    /**
     * The screen must set this before a full code is typed, because it is read at request time and
     * sent with every attempt.
     */
    var phoneCodeHash = ""

    val loadingVisible = MutableLiveData<Boolean>()
    val clearAndShakeInputCode = SingleLiveEvent<Unit>()

    val showToast = SingleLiveEvent<String>()
    val openSignUpScreen = SingleLiveEvent<Unit>()
    val openHomeScreen = SingleLiveEvent<Unit>()

    fun onCodeTextChanged(code: CharSequence) {
        val text = code.toString()
        // Only exactly six characters trigger a request, so five characters, or seven pasted at
        // once, send nothing.
        if (text.length == CODE_LENGTH) {
            loginOrConnect(text)
        }
    }

    private fun loginOrConnect(code: String) {
        viewModelScope.launch {
            // Read before the login call, so the phone-connected notification fires only for a
            // user who was already authorized.
            val isAuthorized = accountManager.isAuthorized()
            accountManager
                .loginOrConnectPhoneAndGetIsSignUpRequired(
                    phoneCodeHash = phoneCodeHash,
                    code = code
                )
                .onStart {
                    loadingVisible.postValue(true)
                }
                .onCompletion {
                    // onCompletion runs on success and on failure, so the spinner is hidden either
                    // way.
                    loadingVisible.postValue(false)
                }
                .catch {
                    handleError(it)
                }
                .collect { isSignUpRequired ->
                    if (isSignUpRequired) {
                        openSignUpScreen.postValue(Unit)
                    } else {
                        openHomeScreen.postValue(Unit)
                        if (isAuthorized) {
                            NotificationCenter.postNotification(NotificationCenter.phoneConnected)
                        }
                    }
                }
        }
    }

    @Suppress("MagicNumber")
    private fun handleError(e: Throwable) {
        // Every error clears the input, so the user must retype the whole code.
        clearAndShakeInputCode.postValue(Unit)
        // ServerErrorException gets its own message, and every other throwable falls back to the
        // internal-error text.
        when (e) {
            is ServerErrorException -> {
                showToast.postValue(resourceManager.getString(R.string.card_uploading_error))
            }
            else -> {
                showToast.postValue(resourceManager.getString(R.string.toast_error_internal))
            }
        }
    }
}
