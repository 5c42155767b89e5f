/*
 * Lets the user pick a country dial code and type a phone number, validates it with
 * libphonenumber, and sends a SendPhoneCodeRequest that leads to PhoneNumberVerifyFragment on
 * success. The country list comes from a JSON asset, and the default entry is the one matching the
 * SIM country code, else the first one. Text watchers strip the current dial code from typed text
 * and switch the country when a pasted number carries a different "+code". The request field
 * guards against a second send while one is running and also blocks back navigation. Later reads
 * of currentCountry rely on initDefaultLocale having assigned it.
 */
package cool.blaster.ui.auth.phone.enter

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.CountryDialCode
import cool.blaster.api.method.SendPhoneCodeRequest
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.data.DataModule
import cool.blaster.system.PhoneHelper
import cool.blaster.system.SystemModule
import cool.blaster.ui.auth.phone.code.PhoneNumberVerifyFragment
import cool.blaster.util.animateGone
import cool.blaster.util.dpF
import cool.blaster.util.hideKeyboard
import cool.blaster.util.logd
import cool.blaster.util.sendThrowable
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.showKeyboard
import cool.blaster.util.getSimCountryCode
import cool.blaster.util.toast
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.statusBarHeight
import cool.blaster.util.keyboardHeight
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_enter_phone_number.*
import kotlinx.coroutines.flow.singleOrNull

class EnterPhoneNumberFragment : Fragment() {

	companion object {

		fun newInstance() = EnterPhoneNumberFragment()
	}

	override val swipeType: SwipeType
		get() = SwipeType.LEFT

	/**
	 * Non-null only while a send is in flight; sendConfirmationCode sets it and its callback
	 * clears it.
	 */
	private var request: SendPhoneCodeRequest? = null

	/**
	 * Tapping a row calls updateCurrentCountry, which both selects the country and hides the list.
	 */
	private val countriesAdapter = CountriesAdapter(::updateCurrentCountry)


	private lateinit var countriesList: List<CountryDialCode>
	private lateinit var currentCountry: CountryDialCode


	private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
	val phoneHelper: PhoneHelper by lazy { SystemModule.phoneHelper }

    /**
     * Needs an attached context (context!!) and the inflated views, because updateCurrentCountry
     * writes to countriesLayout and flagAndCode.
     */
    private fun initDefaultLocale() {
        // Read content from file
        val countryDialCodes: List<CountryDialCode>? = context!!.assets.open(getString(R.string.country_dial_codes_path)).bufferedReader(Charsets.UTF_8).use { stream -> stream.readText() }.let { text -> DataModule.jsonSerializer.fromJson(text, object : TypeToken<List<CountryDialCode>>() {}.type) }

        // A null parse result becomes an empty list, and then no country is selected.
        this.countriesList = countryDialCodes ?: emptyList()

        // Upper-cased so it can be compared directly with each entry's code.
        val currentCountryCode = getSimCountryCode().toUpperCase(Locale.ROOT)

        // We assume that there are not duplicates!!!
        countries@ for (index in 0 until countriesList.size) {
            if (countriesList[index].code != currentCountryCode) continue@countries

            updateCurrentCountry(countriesList[index])
            break@countries
        }

        // Fallback when no entry matched the SIM country: the first country in the file becomes
        // current.
        if (!this::currentCountry.isInitialized && countriesList.isNotEmpty()) {
            updateCurrentCountry(countriesList[0])
        }

        countriesAdapter.setItems(countriesList)
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Keeps the original top and bottom padding and adds the status bar height on top and the
        // keyboard height at the bottom, so content stays clear of both.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.setPadding(view.paddingLeft, initialPadding.top + statusBarHeight, view.paddingRight, view.paddingBottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, initialPadding.bottom + keyboardHeight)
        }

        toolbar.setOnNavigationClicks { finish() }

        countriesRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = countriesAdapter
            itemAnimator = null
            setHasFixedSize(true)
        }

        flagAndCode.setOnClickListenerWithLock {
            showCountriesDropDown(true)
        }

        countriesLayout.setOnClickListener {
            showCountriesDropDown(false)
        }

        continueBtn.setOnClickListenerWithLock {
            sendConfirmationCode()
        }

        // The IME "next" action submits the same way as the continue button.
        phoneNumberEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                sendConfirmationCode()
                return@setOnEditorActionListener true
            }

            false
        }

        phoneNumberEditText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }

        // Added before the custom watcher, so it formats the text before that watcher's
        // afterTextChanged runs.
        phoneNumberEditText.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        phoneNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) return

                // Example with current dial code "+7": "+7 912" becomes "912". setText re-enters
                // this watcher, and the recursion stops once the dial code is gone.
                if (s.contains(currentCountry.dialCode + " ")) {
                    phoneNumberEditText.setText(s.toString().replace(currentCountry.dialCode + " ", ""))
                    phoneNumberEditText.setSelection(phoneNumberEditText.text.length)
                } else if (s.contains(currentCountry.dialCode)) {
                    phoneNumberEditText.setText(s.toString().replace(currentCountry.dialCode, ""))
                    phoneNumberEditText.setSelection(phoneNumberEditText.text.length)
                } else if (s.contains("+") && s.contains(" ") && s.length > 9) {
                    maybeReplaceCurrentLocale(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        initDefaultLocale()

        // Asks phoneHelper for the user's number once the fragment is resumed. singleOrNull gives
        // null unless the flow emits exactly one value, and the field is then cleared to "".
        lifecycleScope.launchWhenResumed {
            with(phoneHelper
                    .obtainUserPhone(this@EnterPhoneNumberFragment)
                    .singleOrNull()) {
                // Posted and null-checked because the view may be gone by the time the flow
                // returns.
                phoneNumberEditText?.post {
                    phoneNumberEditText?.let {
                        showKeyboard(it)
                    }

                    phoneNumberEditText?.setText(this ?: "")
                }
            }
        }

        phoneNumberEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                phoneNumberEditText?.let { hideKeyboard(it) }
            }
        }
    }

	/**
	 * Besides storing the country, this marks it in the adapter, hides the drop-down and shows
	 * "<emoji> <dialCode>" on the selector.
	 */
	private fun updateCurrentCountry(countryDialCode: CountryDialCode) {
		this.currentCountry = countryDialCode

		countriesAdapter.setItemSelected(countryDialCode)

		countriesLayout.visibility = View.INVISIBLE

		flagAndCode?.text = "${countryDialCode.emoji} ${countryDialCode.dialCode}"
	}

	fun sendConfirmationCode() {
		// Ignores repeat taps while a request is pending.
		if (request != null) return

		val code = currentCountry.dialCode

		// Prefixes the dial code after removing any copy of it from the field. For example, "+1"
		// and "(650) 253-0000" give "+1(650) 253-0000", so the parser reads the country from the
		// leading plus.
		val number = code + phoneNumberEditText.text.toString().replace(code, "")

		var phoneNumber: String
		var validPhoneNumber: String
		var isValidPhoneNumber: Boolean

		try {
			with(phoneUtil.parse(number, code)) {
				// E164 (for example "+16502530000") is sent to the server. INTERNATIONAL (for
				// example "+1 650-253-0000") is passed on for display.
				phoneNumber = phoneUtil.format(this, PhoneNumberUtil.PhoneNumberFormat.E164)
				validPhoneNumber = phoneUtil.format(this, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
				isValidPhoneNumber = phoneUtil.isValidNumber(this)
			}
		} catch (throwable: NumberParseException) {
			throwable.sendThrowable(0)

			phoneNumber = ""
			validPhoneNumber = ""
			isValidPhoneNumber = false
		}

		if (isValidPhoneNumber && phoneNumber.isNotEmpty()) {
			logd("Parsed phone number: $phoneNumber")

			// The field stays disabled until the callback re-enables it.
			phoneNumberEditText.isEnabled = false

			progress.apply {
				if (visibility != View.VISIBLE) {
					alpha = 0f
					visibility = View.VISIBLE
					AnimationController.newInstance()
							.alpha(this, 1f)
							.setDuration(150)
							.start()
				}
			}

			request = SendPhoneCodeRequest(phoneNumber)
			// The callback uses safe calls because the views may have been destroyed while the
			// request ran. In both outcomes it re-enables input and clears request, so another
			// send is possible.
			request?.executeUI { response, _ ->
				if (response != null) {
					logd("sendConfirmationCode")
					addFragment(PhoneNumberVerifyFragment.newInstance(phoneNumber, validPhoneNumber, response))
					progress?.visibility = View.GONE
				} else {
					toast(R.string.toast_error_internal)
					progress?.animateGone()
					flagAndCode?.shake(dpF(3))
					phoneNumberEditText?.shake(dpF(3))
				}

				phoneNumberEditText?.isEnabled = true

				request = null
			}
		} else {
			flagAndCode.shake(dpF(3))
			phoneNumberEditText.shake(dpF(3))
		}
	}

    /**
     * Returns true only when the parsed country code differs from the current one and matches an
     * entry in countriesList.
     */
    private fun maybeReplaceCurrentLocale(s: String): Boolean {
        try {
            // An empty region means parsing only succeeds when s starts with "+".
            val numberToTestIsAvailableCountryCode = phoneUtil.parse(s, "")

            if (!numberToTestIsAvailableCountryCode.hasCountryCode()) {
                return false
            }

            // Dial codes are compared as "+" plus the numeric country code, so entries are
            // expected to carry the leading plus.
            val parsedCode = "+" + numberToTestIsAvailableCountryCode.countryCode

            if (parsedCode == currentCountry.dialCode) {
                return false
            }

            for (index in 0 until countriesList.size) {
                if (countriesList[index].dialCode == parsedCode) {
                    updateCurrentCountry(countriesList[index])

                    // Removes every occurrence of the first space-separated token. For example,
                    // "+44 20 7946" becomes " 20 7946".
                    phoneNumberEditText.setText(s.replace(s.split(" ")[0], ""))
                    phoneNumberEditText.setSelection(phoneNumberEditText.text.length)
                    return true
                }
            }

            return false
        } catch (throwable: NumberParseException) {
            throwable.sendThrowable(0)
            return false
        }
    }

	private fun showCountriesDropDown(show: Boolean) {
		// Scrolls so that the row before the selected one sits at measuredHeight / 2.2 from the
		// top. For example, a height of 440 gives an offset of 200 px, which puts the selected
		// country near the middle.
		val selectedPosition = countriesList.indexOf(currentCountry)

		(countriesRecyclerView.layoutManager as? LinearLayoutManager)
				?.scrollToPositionWithOffset(selectedPosition - 1, (countriesRecyclerView.measuredHeight / 2.2).toInt())


		// On these devices the list is shown or hidden without animation.
		if (ToggleControl.isGovnoDevice) {
			countriesLayout.visibility = if (show) View.VISIBLE else View.INVISIBLE
			return
		}

		if (show) {
			countriesLayout.apply {
				visibility = View.VISIBLE
				// Starts half its width to the left, fully scaled down and transparent, then
				// animates back to its resting state.
				translationX = -(measuredWidth / 2).toFloat()

				scaleY = 0f
				scaleX = 0f
				alpha = 0f
			}

			countriesLayout.animate()
					.setInterpolator(AnimationController.easeInOutQuad)
					.setDuration(200)
					.translationX(0f)
					.scaleY(1f)
					.scaleX(1f)
					.alpha(1f)
					.start()
		} else {
			countriesLayout.animate()
					.setInterpolator(AnimationController.easeInOutQuad)
					.setDuration(200)
					.translationX(-(countriesLayout.measuredWidth / 2).toFloat())
					.scaleY(0f)
					.scaleX(0f)
					.alpha(0f)
					.withEndAction {
						// Hidden only after the collapse animation ends, so the animation stays
						// visible.
						countriesLayout.visibility = View.INVISIBLE
					}
					.start()
		}
	}

    override fun onResume() {
        super.onResume()

        // Reopens the keyboard only when the field already holds text.
        if (!phoneNumberEditText?.text.isNullOrEmpty()) {
            phoneNumberEditText?.let { showKeyboard(it) }
        }
    }

    override fun contentResId(): Int = R.layout.fragment_enter_phone_number

    /**
     * Closes the screen only when no request is pending, and always returns false.
     */
    override fun onBackPressed(): Boolean {
        if (request == null) {
            finish()
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also forwarded to phoneHelper.
        phoneHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        phoneNumberEditText?.let { hideKeyboard(it) }

        super.onDestroyView()

    }
}
