/*
 * Backs the sign-up form shown after a third-party login, seeding name, gender, birth date and
 * avatar from the login container. Validation flags are derived from those LiveData fields and
 * feed the warning text and the enabled and visible state of both next buttons. Screen events post
 * new values only when they differ from the current ones. Tapping next sends the edited data
 * through the auth helper's flow, which drives the loading flag, reports failures as toasts and,
 * on success, stores the gender filter and navigates to the main screen.
 */
package cool.blaster.ui.auth.signup

import android.content.res.Resources
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.R
import cool.blaster.api.NetworkModule
import cool.blaster.api.auth.AuthHelper
import cool.blaster.api.data.Gender
import cool.blaster.api.data.LoginInfoContainer
import cool.blaster.api.data.SignUpRequestData
import cool.blaster.api.data.ThirdPartyAccountMetaData
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.app.Application
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.and
import cool.blaster.util.combineLiveData
import cool.blaster.util.logEvent
import cool.blaster.util.not
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import kotlin.collections.contentDeepEquals

class SignUpViewModel(
    val loginInfoContainer: LoginInfoContainer
) : ViewModel() {

    private val isNameLengthLessMin by lazy {
        name.map { name -> name.length < MIN_NAME_LENGTH }
    }

    /**
     * Names of 20 or more characters count as too long, so the longest accepted name has 19
     * characters.
     */
    private val isNameLengthMax by lazy {
        name.map { name -> name.length >= MAX_NAME_LENGTH }
    }

    /**
     * The non-null assertion makes construction throw if the application context is not yet set.
     */
    internal val resourceManager: Resources = Application.context!!.resources

    /**
     * Counts whole years from birth date to today, so someone turning 18 tomorrow still yields 17
     * and stays restricted.
     */
    private val isAgeRestricted by lazy {
        birthDate.map { date: LocalDate -> date.until(LocalDate.now()).years < MIN_AGE }
    }

    internal val authHelper: AuthHelper by lazy { NetworkModule.authHelper  }

    internal val feedManager: FeedManager by lazy { FeedManager }


    private val isKeyboardShowed = MutableLiveData(false)

    val avatarUrl =
        MutableLiveData(loginInfoContainer.avatarUrl)
    val name =
        MutableLiveData<CharSequence>(loginInfoContainer.name)
    val gender =
        MutableLiveData(loginInfoContainer.gender)
    val birthDate =
        MutableLiveData(loginInfoContainer.birthDate)
    /**
     * Defaults to the single gender opposite to the one from the third-party account.
     */
    val interestedGenders =
        MutableLiveData(setOf(loginInfoContainer.gender.opposite()))

    val isAgeRestrictedVisible = isAgeRestricted
    val warning = warningLiveData().distinctUntilChanged()
    val isLoading = MutableLiveData(false)

    /**
     * The loading term keeps the button disabled while a sign-up request is in flight, so it
     * cannot be sent twice.
     */
    val isNextButtonEnabled = not(isNameLengthLessMin)
        .and(not(isNameLengthMax))
        .and(not(isAgeRestricted))
        .and(not(isLoading))
    /**
     * With the keyboard shown the bottom button hides, and the toolbar button takes its place only
     * while the form is valid.
     */
    val isNextButtonVisible = not(isKeyboardShowed)
    val isToolbarNextButtonVisible = isKeyboardShowed
        .and(isNextButtonEnabled)
        .distinctUntilChanged()

    val showToast = SingleLiveEvent<String>()
    val navigationBackToMainScreen = SingleLiveEvent<Unit>()
    val navigationBack = SingleLiveEvent<Unit>()

    fun onInterestingGendersSelectedChanged(gendersSelected: Set<Gender>) {
        // Compared as arrays element by element, and posted only when that comparison finds a
        // difference.
        if (!interestedGenders.value.orEmpty().toTypedArray().contentDeepEquals(gendersSelected.toTypedArray())) {
            interestedGenders.postValue(gendersSelected)
        }
    }

    fun onNameChanged(name: CharSequence) {
        // Both sides are compared as strings, so an equal text in a different CharSequence type
        // causes no new emission.
        if (this.name.value?.toString() != name.toString()) {
            this.name.postValue(name.toString())
        }
    }

    fun onGenderChanged(gender: Gender) {
        if (this.gender.value !== gender) {
            this.gender.postValue(gender)
        }
    }

    fun onBirthDateChanged(birthDate: LocalDate) {
        if (this.birthDate.value != birthDate) {
            this.birthDate.postValue(birthDate)
        }
    }

    fun onKeyboardStateChanges(isShowed: Boolean) {
        isKeyboardShowed.postValue(isShowed)
    }

    fun onNextClicked() {
        viewModelScope.launch {
            // Falls back to the account's gender if the field holds no value.
            val gender = gender.value ?: loginInfoContainer.gender;

            // meta keeps the untouched third-party values, while the top-level fields carry the
            // user's edits.
            val loginInfoContainerAfterUserChanges = SignUpRequestData(
                name = (name.value?.toString() ?: ""),
                birthDate = birthDate.value,
                gender = gender,
                socialNetworkType = loginInfoContainer.authType,
                token = loginInfoContainer.authToken,
                socialId = loginInfoContainer.userId,
                meta = ThirdPartyAccountMetaData(
                    loginInfoContainer.fullname,
                    loginInfoContainer.gender,
                    loginInfoContainer.birthDate,
                    loginInfoContainer.avatarUrl,
                    loginInfoContainer.email
                ),
                interestedGenders = interestedGenders.value ?: setOf(gender.opposite())
            )

            // The edited flag is true when name, birth date or gender differ from the account
            // values; interested genders are not compared.
            logEvent(
                "sign_in_confirm_tap",
                "edited",
                (loginInfoContainerAfterUserChanges.name != loginInfoContainer.name
                        || loginInfoContainerAfterUserChanges.birthDate != loginInfoContainer.birthDate
                        || loginInfoContainerAfterUserChanges.gender != loginInfoContainer.gender)
            )


            // onStart and onCompletion bracket the request, so loading is cleared after both
            // success and failure.
            authHelper.signUpAndSaveToken(loginInfoContainerAfterUserChanges)
                .onStart { isLoading.postValue(true) }
                .onCompletion { isLoading.postValue(false) }
                .catch {
                    if (it is ServerErrorException) {
                        showToast.postValue(resourceManager.getString(R.string.card_uploading_error))
                    } else {
                        // For non-server errors, the current connectivity state decides between
                        // the internal-error and connection-error messages.
                        val network = NetworkModule.connectionLifecycle

                        if (network.isNetworkOnline()) {
                            showToast.postValue(resourceManager.getString(R.string.toast_error_internal))
                        } else {
                            showToast.postValue(resourceManager.getString(R.string.toast_error_connection))
                        }
                    }
                }
                .collect {
                    // Reads the selection at the moment of success, which is not necessarily the
                    // set that was sent.
                    feedManager.gendersFilter = interestedGenders.value.orEmpty()

                    navigationBackToMainScreen.postValue(Unit)
                }
        }
    }

    fun onBackClicked() {
        // Back is ignored during loading; a null loading value counts as not loading.
        if (isLoading.value != true)
            navigationBack.postValue(Unit)
    }

    companion object {
        private const val MIN_NAME_LENGTH = 2
        private const val MAX_NAME_LENGTH = 20
        private const val MIN_AGE = 18
    }

    /**
     * The minimum-length message wins over the maximum-length one, and null means no warning.
     */
    private fun warningLiveData(): LiveData<String?> {
        return combineLiveData(isNameLengthLessMin, isNameLengthMax) { nameLessMin, nameMax ->
            return@combineLiveData when {
                nameLessMin == true -> "минимальная длинна"
                nameMax == true -> "максимальная длина"
                else -> null
            }
        }
    }


}
