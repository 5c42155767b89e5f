/*
 * Collects the user's own gender and the genders they want to see, then completes phone sign-up.
 * newInstance stores the phone code hash, name and birth date as arguments. onViewAvailable wires
 * the two GenderPickerView widgets, onClick requires a selection in each, and signUp combines the
 * arguments and picks into a SignUpRequestData and runs authHelper.signUpAndSaveToken in a
 * coroutine. On success the interested genders become FeedManager's filter and MainFragment is
 * shown; on failure the progress bar and button are reset and a toast is shown. isSignUpProcessing
 * is shared by signUp and onBackPressed while the flow runs.
 */
package cool.blaster.ui.auth.phone

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.isVisible

import cool.blaster.R
import cool.blaster.api.NetworkModule
import cool.blaster.api.auth.AuthHelper
import cool.blaster.api.data.Gender
import cool.blaster.api.data.SignUpRequestData
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.R as AppR
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.widget.AppToolbar
import cool.blaster.ui.widget.GenderPickerView
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

import org.threeten.bp.LocalDate

class GenderPickerFragment : Fragment(), View.OnClickListener {

    /**
     * Set true when the sign-up flow starts and false when it completes, whether it succeeded or
     * failed; signUp returns early while it is true.
     */
    private var isSignUpProcessing: Boolean = false
    private var signUpJob: Job? = null
    /**
     * Only the first pick in the own-gender picker may preselect a gender in the search picker;
     * later picks just update gender.
     */
    private var isFirstPick = true
    /**
     * The picker's click callback replaces this default, and onClick refuses to sign up until that
     * picker has a selection.
     */
    private var gender: Gender = Gender.MALE
    /**
     * Replaced by the full set from the search picker's change callback, and stays empty until
     * that callback fires.
     */
    private var interestedGenders: Set<Gender> = setOf()
    private val authHelper: AuthHelper by lazy {
        NetworkModule.authHelper
    }

    override fun contentResId(): Int = R.layout.fragment_gender_picker

    override val swipeType: SwipeType
        get() = SwipeType.LEFT

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding becomes the initial top padding plus the status bar height; the other three
        // sides keep their current padding.
        view.doOnApplyWindowInsets { _, initialPaddingDetails ->
            val paddingTop = initialPaddingDetails.top + getStatusBarHeight()
            view.setPadding(
                view.paddingLeft,
                paddingTop,
                view.paddingRight,
                view.paddingBottom,
            )
        }
        requireView().findViewById<AppToolbar>(AppR.id.toolbar).setOnNavigationClicks {
            finish()
        }
        requireView().findViewById<AppCompatButton>(AppR.id.continueBtn).setOnClickListenerWithLock(
            this
        )
        requireView().findViewById<ProgressBar>(AppR.id.progressBar).visibility = View.GONE
        requireView().findViewById<GenderPickerView>(AppR.id.genderPicker).apply {
            setMode(2)
            // For example, if the first pick is MALE and the search picker is empty, FEMALE is
            // selected there. If the search picker already has a selection, nothing is
            // preselected, but isFirstPick is still cleared.
            setOnItemClicks { gender, _ ->
                when (gender) {
                    Gender.MALE -> {
                        if (isFirstPick) {
                            if (!requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker).hasSelectedElements()) {
                                requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker)
                                    .setCardState(Gender.FEMALE, true)
                            }
                            isFirstPick = false
                        }
                    }

                    Gender.FEMALE -> {
                        if (isFirstPick) {
                            if (!requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker).hasSelectedElements()) {
                                requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker)
                                    .setCardState(Gender.MALE, true)
                            }
                            isFirstPick = false
                        }
                    }

                    else -> {}
                }
                // Stored for every pick, including values that fall into the empty else branch.
                this@GenderPickerFragment.gender = gender
            }
        }

        requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker).apply {
            setMode(1)
            setOnItemsSelectedChanges {
                interestedGenders = it
            }
        }
    }

    private fun signUp() {
        // Ignores a second call while a request is in flight.
        if (isSignUpProcessing) {
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(AppR.id.progressBar)
        // Fades in from alpha 0 over 150 ms, but only if the bar is hidden, so a visible bar is
        // not restarted.
        if (!progressBar.isVisible) {
            progressBar.alpha = 0F
            progressBar.visibility = View.VISIBLE
            AnimationController.newInstance()
                .alpha(progressBar, 1F)
                .setDuration(150)
                .start()
        }
        val continueBtn = requireView().findViewById<AppCompatButton>(AppR.id.continueBtn)
        // The button stays disabled after success because the fragment is replaced; only the catch
        // block enables it again.
        continueBtn.isEnabled = false
        // These argument keys must match newInstance. The !! and the cast throw if the fragment
        // was created without those arguments.
        val data = SignUpRequestData(
            name = requireArguments().getString("name")!!,
            birthDate = requireArguments().getSerializable("b_date") as LocalDate,
            gender = gender,
            socialNetworkType = "phone",
            phoneCodeHash = requireArguments().getString("phone_code_hash")!!,
            interestedGenders = interestedGenders
        )
        // The scope is created here rather than tied to the fragment's lifecycle, so onDestroyView
        // has to cancel the job stored in signUpJob.
        signUpJob = CoroutineScope(Dispatchers.Main + Job()).launch {
            authHelper.signUpAndSaveToken(data)
            .onStart { isSignUpProcessing = true }
            .onCompletion { isSignUpProcessing = false }
            .catch {
                // The error can arrive after the view is gone. The UI reset is skipped then,
                // because requireView would throw.
                if (view == null) {
                    return@catch
                }
                val progressBar = requireView().findViewById<ProgressBar>(AppR.id.progressBar)
                if (progressBar.isVisible) {
                    AnimationController.newInstance()
                        .alpha(progressBar, 0F)
                        .setDuration(150)
                        .start { progressBar.visibility = View.GONE }
                }
                val continueBtn =
                    requireView().findViewById<AppCompatButton>(AppR.id.continueBtn)
                continueBtn.isEnabled = true
                loge(message = "Sign up wasn't successful")
                // Server errors get the uploading-error toast. Any other error gets an
                // internal-error toast when the network is online, and a connection-error toast
                // otherwise.
                if (it is ServerErrorException) {
                    toast(R.string.card_uploading_error)
                } else {
                    if (NetworkModule.connectionLifecycle.isNetworkOnline()) {
                        toast(R.string.toast_error_internal)
                    } else {
                        toast(R.string.toast_error_connection)
                    }
                }
            }
            .collect {
                // Runs once for each value the flow emits; each emission sets the feed's gender
                // filter before switching to MainFragment.
                FeedManager.gendersFilter = interestedGenders
                setFragment(MainFragment.newInstance())
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling here stops the sign-up flow from calling setFragment or toast after the view
        // is destroyed.
        signUpJob?.cancel()
        signUpJob = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // Returns false while sign-up is running and true otherwise.
        return !isSignUpProcessing
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.continueBtn -> {
                // The own-gender picker is checked first. If both pickers are empty, only it
                // shakes, and signUp is not called.
                if (!requireView().findViewById<GenderPickerView>(AppR.id.genderPicker)
                        .hasSelectedElements()
                ) {
                    requireView().findViewById<GenderPickerView>(AppR.id.genderPicker).shake()
                    return
                }
                if (!requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker)
                        .hasSelectedElements()
                ) {
                    requireView().findViewById<GenderPickerView>(AppR.id.searchGenderPicker).shake()
                    return
                }
                signUp()
            }
        }
    }

    companion object {
        fun newInstance(
            phoneNumberHash: String,
            name: String,
            bDate: LocalDate
        ): GenderPickerFragment {
            val fragment = GenderPickerFragment()
            // signUp reads these keys back. The LocalDate is stored as a Serializable and
            // retrieved with getSerializable and a cast.
            fragment.arguments = bundleOf(
                "phone_code_hash" to phoneNumberHash,
                "name" to name,
                "b_date" to bDate
            )
            return fragment
        }
    }
}
