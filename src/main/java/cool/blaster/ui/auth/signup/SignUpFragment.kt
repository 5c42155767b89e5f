/*
 * Runs the sign-up screen as a thin view layer: it builds a SignUpViewModel from the
 * LoginInfoContainer in its arguments, binds every exposed LiveData to a view, and forwards user
 * edits and clicks back to the view model. Observers are tied to this fragment, so updates stop
 * with its lifecycle. Navigation happens only when the view model emits navigationBack or
 * navigationBackToMainScreen. Create it with newInstance, or the lazy view model has no login info
 * to read.
 */
package cool.blaster.ui.auth.signup

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.api.data.LoginInfoContainer
import cool.blaster.app.Fragment
import cool.blaster.app.sendScreenName
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.lazyViewModelWithArgs
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import kotlinx.android.synthetic.main.fragment_sign_up.*

class SignUpFragment : Fragment() {
    // Resolved on first access; if the arguments lack the parcelable under LOGIN_INFO_KEY, error
    // throws IllegalStateException instead of building a view model.
    private val viewModel: SignUpViewModel by lazyViewModelWithArgs { args ->
        val loginInfo = args.getParcelable<LoginInfoContainer>(
            LOGIN_INFO_KEY
        ) ?: error("")
        SignUpViewModel(loginInfo)
    }

    companion object {
        const val LOGIN_INFO_KEY = "login_info_key"

        /**
         * Puts the container under LOGIN_INFO_KEY, the key the lazy view model reads back.
         */
        fun newInstance(loginInfoContainer: LoginInfoContainer) = SignUpFragment().apply {
            arguments = Bundle(1).apply {
                putParcelable(LOGIN_INFO_KEY, loginInfoContainer)
            }
        }
    }

    override fun contentResId(): Int = R.layout.fragment_sign_up
    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.NONE

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding is recomputed from the initial padding on every insets pass, so repeated
        // passes never stack the status bar height.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.setPadding(
                view.paddingLeft,
                initialPadding.top + statusBarHeight,
                view.paddingRight,
                view.paddingBottom
            )
            // The keyboard state is re-sent on every insets pass.
            viewModel.onKeyboardStateChanges(isKeyboardShowed)
        }

        interestedGenderPickerView.mode = 1
        viewModel.avatarUrl.observe(this, profileSummaryView::avatarUrl::set)
        viewModel.name.observe(this, profileSummaryView::name::set)
        viewModel.gender.observe(this, profileSummaryView::gender::set)
        viewModel.birthDate.observe(this, profileSummaryView::birthday::set)
        viewModel.interestedGenders.observe(this, interestedGenderPickerView::setGendersSelected)
        // The age-restricted notice and the gender picker are shown as alternatives, never both.
        viewModel.isAgeRestrictedVisible.observe(this) {
            ageRestricted.isVisible = it
            interestedGenderPickerView.isVisible = !it
        }
        viewModel.isLoading.observe(this, signUpProgress::isVisible::set)
        viewModel.isNextButtonEnabled.observe(this, proceedBtn::setEnabled)
        viewModel.isNextButtonVisible.observe(this, proceedBtn::isVisible::set)
        viewModel.isToolbarNextButtonVisible.observe(this, toolbar::isOptionVisible::set)
        viewModel.warning.observe(this, toolbar::showOrHideWarning)
        viewModel.showToast.observe(this, ::toast)
        viewModel.navigationBackToMainScreen.observe(this) { backToMainFragment() }
        viewModel.navigationBack.observe(this) { finish() }

        toolbar.setOnNavigationClicks { onBackPressed() }
        profileSummaryView.setOnNameChanges(viewModel::onNameChanged)
        profileSummaryView.setOnGenderChanges(viewModel::onGenderChanged)
        profileSummaryView.setOnBirthDateChanges(viewModel::onBirthDateChanged)
        interestedGenderPickerView.setOnItemsSelectedChanges(viewModel::onInterestingGendersSelectedChanged)
        // The toolbar option and the proceed button both call onNextClicked.
        toolbar.setOnOptionClicks { viewModel.onNextClicked() }
        proceedBtn.setOnClickListenerWithLock { viewModel.onNextClicked() }

        sendScreenName("Registration")
    }

    override fun onBackPressed(): Boolean {
        // The back action itself comes later from the view model's navigation events.
        viewModel.onBackClicked()
        return false
    }
}
