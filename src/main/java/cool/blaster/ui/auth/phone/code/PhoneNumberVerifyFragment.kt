/*
 * Drives a verification-code entry screen: the code is typed one character per EditText, the
 * fields are assembled into one string, and that string goes to PhoneNumberVerifyViewModel. The
 * view model's LiveData events drive the loading indicator, a clear-and-shake of the fields,
 * toasts and navigation to sign-up or home. A CountDownTimer built from
 * SendCodeResponse.resendTimeout keeps the resend button disabled until it runs out. Resending
 * replaces the stored response and the view model's phoneCodeHash, then restarts the timer. The
 * arguments must come from newInstance, because onViewAvailable force-unwraps all three of them.
 */
package cool.blaster.ui.auth.phone.code

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import cool.blaster.R
import cool.blaster.api.data.SendCodeResponse
import cool.blaster.api.method.SendPhoneCodeRequest
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.ui.auth.phone.NameInputFragment
import cool.blaster.util.Text
import cool.blaster.util.gone
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getKeyboardHeight
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.hideKeyboard
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.showKeyboard
import cool.blaster.util.toast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PhoneNumberVerifyFragment : Fragment(), View.OnClickListener {

    companion object {

        private const val PHONE_NUMBER = "phone_number"
        private const val PHONE_NUMBER_BEAUTY = "phone_number_beauty"
        private const val SENT_CODE_RESPONSE = "sent_code_response"

        /**
         * Packs the E.164 number, its display form and the send-code response into the arguments
         * that onViewAvailable reads back with the same keys.
         */
        fun newInstance(phoneNumber: String, phoneNumberBeauty: String, response: SendCodeResponse): PhoneNumberVerifyFragment {
            return PhoneNumberVerifyFragment().apply {
                arguments = bundleOf(
                    PHONE_NUMBER to phoneNumber,
                    PHONE_NUMBER_BEAUTY to phoneNumberBeauty,
                    SENT_CODE_RESPONSE to response
                )
            }
        }
    }


    private val viewModel: PhoneNumberVerifyViewModel by viewModels()

    private lateinit var phoneNumberE164: String
    private lateinit var phoneNumberBeauty: String
    private lateinit var sentCodeResponse: SendCodeResponse

    /**
     * The resend request in flight, or null; a non-null value makes resendCode return at once, so
     * only one resend runs at a time.
     */
    private var resendCodeRequest: SendPhoneCodeRequest? = null

    /**
     * Built on first read from sentCodeResponse.resendTimeout, ticking each second, so
     * sentCodeResponse must be set before the first read. The setter cancels the old timer before
     * replacing it, so assigning null stops it and the next read builds a fresh one.
     */
    private var countdownTimer: CountDownTimer? = null
        get() {
            if (field == null) {
                field = object : CountDownTimer(sentCodeResponse.resendTimeout, 1000) {

                    /** This method will be invoked on finish. */
                    override fun onFinish() {
                        view?.findViewById<AppCompatButton>(R.id.resendCodeBtn)?.apply {
                            isEnabled = true
                            setTextColor(getColor(R.color.buttonText))
                            setText(R.string.signin_code_resend)
                            setBackgroundResource(R.drawable.rounded_btn_blue_light)
                        }

                        // A timer built again later from this same response object starts at zero
                        // and finishes at once, instead of counting down the full timeout again.
                        sentCodeResponse.resendTimeout = 0
                    }

                    /**
                     * Callback fired on regular interval.
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    override fun onTick(millisUntilFinished: Long) {
                        // With 1000 ms ticks the last tick can land under a second (say 400 ms),
                        // which would format as 00:00. Finishing here enables the button at once;
                        // the timer's own later onFinish repeats the same settings.
                        if (millisUntilFinished < 1000) {
                            onFinish()
                            return
                        }

                        view?.findViewById<AppCompatButton>(R.id.resendCodeBtn)?.apply {
                            isEnabled = false
                            setTextColor(getColor(R.color.gray_13))
                            setText(getString(R.string.signin_code_resend_in, getFormattedCountdown(millisUntilFinished)))
                            setBackgroundResource(R.drawable.rounded_btn_gray_3)
                        }
                    }
                }
            }

            return field
        }
        set(value) {
            field?.cancel()
            field = value
        }

    /**
     * Treats the milliseconds as an instant after the epoch and prints minutes and seconds, so
     * 65000 gives 01:05. Minutes are taken within the hour, so 3660000 gives 01:00.
     */
    private fun getFormattedCountdown(time: Long): String {
        return try {
            val formatter = SimpleDateFormat("mm:ss", Locale.getDefault())
            // Without UTC the local zone offset would be added, and zones with half-hour offsets
            // would shift the minutes.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.format(time)
        } catch (e: Throwable) {
            "00:00"
        }
    }

    override fun contentResId(): Int {
        return R.layout.fragment_phone_number_verify
    }

    /**
     * The layout's child order defines each character's position in the code. The fields are
     * looked up again on every call.
     */
    fun getCodeEditViews(): List<EditText> {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.codeEditLayout)
        return layout.children.filterIsInstance<EditText>().toList()
    }

    // The last non-empty code field, or the first one when all are empty
    fun getNotEmptyOrFirstEditView(): EditText {
        return getCodeEditViews().lastOrNull { (it.text?.length ?: 0) > 0 } ?: getCodeEditViews()[0]
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding adds the status bar height and bottom padding adds the keyboard height, so
        // the fields stay above the keyboard. The second setPadding reads back the paddingTop set
        // by the first.
        doOnApplyWindowInsets(view) { _, defaultMargins ->
            view.setPadding(view.paddingLeft, defaultMargins.top + this.getStatusBarHeight(), view.paddingRight, view.paddingBottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, defaultMargins.bottom + this.getKeyboardHeight())
        }

        requireArguments().apply {
            phoneNumberE164 = getString(PHONE_NUMBER)!!
            phoneNumberBeauty = getString(PHONE_NUMBER_BEAUTY)!!
            sentCodeResponse = getParcelable(SENT_CODE_RESPONSE)!!
        }

        // -------------------------------------------------------------------------

        requireView().findViewById<ImageView>(R.id.closeBtn).setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.resendCodeBtn).setOnClickListenerWithLock(this)

        // showLoading and hideLoading choose whether to animate by checking visibility, so the
        // progress bar starts hidden.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.subtitle).text = TextUtils.concat(
            getString(R.string.signin_code_desc), " ", Text(phoneNumberBeauty).color(getColor(R.color.title))
        )

        // -------------------------------------------------------------------------

        getCodeEditViews().forEachIndexed { i, editText ->
            editText.setOnTouchListener { _, event ->
                if (!editText.isKeyboardShowed()) {
                    // While the keyboard is hidden, a tap on any field opens it on the last filled
                    // field (or the first one) with the cursor at the end, not on the field that
                    // was tapped.
                    if (event.action == MotionEvent.ACTION_UP) {
                        getNotEmptyOrFirstEditView().showKeyboard()

                        getNotEmptyOrFirstEditView().apply {
                            setSelection(text?.length ?: 0)
                        }
                    }
                }

                // Consuming every touch means taps never move focus or the cursor directly, even
                // while the keyboard is shown.
                return@setOnTouchListener true
            }

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Keeps one character per field. If field i holds "4" and the user types "7", the
                // text becomes "47": "7" moves to the next field, which takes focus, and this
                // field is cut back to "4". Emptying a field moves focus to the previous one.
                override fun afterTextChanged(text: Editable?) {
                    val prev = getCodeEditViews().getOrNull(i - 1)
                    val next = getCodeEditViews().getOrNull(i + 1)

                    if (text != null && text.length == 2) {
                        next?.setText(text[1].toString())
                        next?.requestFocus()
                        next?.setSelection(1)

                        // This edit fires this watcher again with length 1, which matches neither
                        // branch. On the last field there is no next one, so the extra character
                        // is simply dropped.
                        text.delete(1, 2)

                        if (next != null) {
                            // We want to clear focus only (!) if we have attached `next` view
                            editText.clearFocus()
                        }
                    }

                    if (text != null && text.length == 0) {
                        prev?.requestFocus()

                        if (prev != null) {
                            // We want to clear focus only (!) if we have attached `prev` view
                            editText.clearFocus()
                        }
                    }

                    // Only the last field's watcher reports the code, from the first character of
                    // each field. If the earlier fields hold 1, 2, 3 and the last receives 4, the
                    // view model gets "1234". Clearing the last field reports the shorter string.
                    if (next == null) {
                        val code = getCodeEditViews().joinToString("") { it.text?.getOrNull(0)?.toString() ?: "" }
                        viewModel.onCodeTextChanged(code)
                    }
                }

                override fun onTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                }
            })
        }

        // -------------------------------------------------------------------------

        viewModel.apply {
            // The hash has to be in place before any code reaches onCodeTextChanged. resendCode
            // replaces it later.
            phoneCodeHash = sentCodeResponse.phoneCodeHash

            loadingVisible.observe(this@PhoneNumberVerifyFragment, Observer {
                if (it) {
                    showLoading()
                } else {
                    hideLoading()
                }
            })

            // Each setText(null) fires that field's watcher, which moves focus backwards; focus is
            // then put on the first field explicitly.
            clearAndShakeInputCode.observe(this@PhoneNumberVerifyFragment, Observer {
                getCodeEditViews().forEach {
                    it.setText(null)
                }

                getCodeEditViews()[0].requestFocus()

                requireView().findViewById<ConstraintLayout>(R.id.codeEditLayout).shake()
            })

            showToast.observe(this@PhoneNumberVerifyFragment, Observer {
                toast(it)
            })

            openSignUpScreen.observe(this@PhoneNumberVerifyFragment, Observer {
                view.hideKeyboard()
                // Passes the hash of the current response, which a successful resend will have
                // replaced.
                setFragment(NameInputFragment.newInstance(sentCodeResponse.phoneCodeHash))
            })

            openHomeScreen.observe(this@PhoneNumberVerifyFragment, Observer {
                view.hideKeyboard()
                backToMainFragment()
            })
        }

        // -------------------------------------------------------------------------

        countdownTimer?.start() // Note, that `countdownTimer` will never be null because of getter (!)
    }

    override val swipeType: SwipeType
        get() = SwipeType.NONE

    /**
     * Fades the close button in and the progress bar out over 150 ms. The visibility checks make
     * repeated calls do nothing.
     */
    private fun hideLoading() {
        requireView().findViewById<ImageView>(R.id.closeBtn)?.apply {
            if (visibility != View.VISIBLE) {
                // Alpha is set to 0 before the view becomes visible, so it does not appear at full
                // opacity before the fade starts.
                alpha = 0f
                visibility = View.VISIBLE

                AnimationController
                    .newInstance()
                    .alpha(this, 1f)
                    .setDuration(150)
                    .start()
            }
        }

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.apply {
            if (visibility == View.VISIBLE) {
                AnimationController
                    .newInstance()
                    .alpha(this, 0f)
                    .setDuration(150)
                    .start { gone() }
            }
        }
    }

    /**
     * The reverse of hideLoading. It does not touch viewModel.loadingVisible, so onBackPressed
     * does not see this loading state.
     */
    private fun showLoading() {
        requireView().findViewById<ImageView>(R.id.closeBtn)?.apply {
            if (visibility == View.VISIBLE) {
                AnimationController
                    .newInstance()
                    .alpha(this, 0f)
                    .setDuration(150)
                    .start { gone() }
            }
        }

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.apply {
            if (visibility != View.VISIBLE) {
                alpha = 0f
                visibility = View.VISIBLE

                AnimationController
                    .newInstance()
                    .alpha(this, 1f)
                    .setDuration(150)
                    .start()
            }
        }
    }

    /**
     * Clears the fields, shows loading and sends a new code request to the same number. On success
     * it stores the new response and hash and restarts the countdown; on error it shows a toast.
     * In both cases it hides loading and releases the guard.
     */
    private fun resendCode() {
        if (resendCodeRequest != null) {
            return
        }

        getCodeEditViews().forEach {
            it.setText(null)
        }

        getCodeEditViews()[0].requestFocus()

        showLoading()

        resendCodeRequest = SendPhoneCodeRequest(phoneNumberE164)
        resendCodeRequest?.executeUI { response, error ->
            when {
                response != null -> {
                    sentCodeResponse = response
                    viewModel.phoneCodeHash = sentCodeResponse.phoneCodeHash

                    countdownTimer = null // Cancels the running timer, so the getter creates a new one with the new timeout
                    countdownTimer?.start() // Note, that `countdownTimer` will never be null because of getter (!)
                }

                else -> {
                    toast(R.string.toast_error_internal)
                }
            }

            hideLoading()
            // Releasing the guard only once the callback has run lets the next tap on resend send
            // again.
            resendCodeRequest = null
        }
    }

    /**
     * While the view model reports loading, back does nothing. The method returns false either
     * way.
     */
    override fun onBackPressed(): Boolean {
        if (viewModel.loadingVisible.value != true) {
            finish()
        }

        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> {
                finish()
            }

            R.id.resendCodeBtn -> {
                resendCode()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Puts the keyboard and the cursor back on the last filled field whenever the screen
        // resumes.
        getNotEmptyOrFirstEditView().showKeyboard()

        getNotEmptyOrFirstEditView().apply {
            setSelection(text?.length ?: 0)
        }
    }

    override fun onDestroyView() {
        view?.hideKeyboard()
        countdownTimer = null // Cancels the running timer; a new view builds and starts a fresh one
        super.onDestroyView()
    }
}
