/*
 * Collects a birth date through three separate day, month and year fields, validates it, and
 * pushes the gender picker with the phone code hash, the name and the parsed date. The arguments
 * from newInstance pass unchanged to GenderPickerFragment. Text watchers on day and month move
 * focus forward once two digits are typed and valid, while the year watcher only runs the
 * whole-date check. The keyboard Next action and the continue button both end in openGenderPicker.
 * Every check rereads the field text, so validation sees the current input, and any failure shakes
 * all three fields.
 */
package cool.blaster.ui.auth.phone

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.updatePadding
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.ui.widget.AppToolbar
import cool.blaster.util.dpF
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getKeyboardHeight
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.hideKeyboard
import cool.blaster.util.sendThrowable
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.showKeyboard
import java.util.Calendar
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.ResolverStyle

class BirthDateFragment : Fragment() {
    companion object {
        const val NAME = "name"
        const val B_DATE = "b_date"

        /**
         * The bundle keys are literals that openGenderPicker reads back with the same strings, so
         * renaming one side without the other makes those !! reads throw.
         */
        fun newInstance(phoneNumberHash: String, name: String) = BirthDateFragment().also {
            it.arguments = bundleOf(
                "phone_code_hash" to phoneNumberHash,
                "name" to name
            )
        }
    }

    override val swipeType = SwipeType.LEFT

    /**
     * Captured once when the fragment is constructed, so the upper year bound in checkDate uses
     * the year at creation time, not the year at validation time.
     */
    private val calendar = Calendar.getInstance()

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        // Adds the status bar height at the top and the keyboard height at the bottom to the
        // view's initial padding, so the content sits below the status bar and above the keyboard.
        view.doOnApplyWindowInsets { _, initial ->
            view.updatePadding(
                top = initial.top + getStatusBarHeight(),
                bottom = initial.bottom + getKeyboardHeight()
            )
        }
        requireView().findViewById<AppToolbar>(R.id.toolbar)
            .setOnNavigationClicks(::finish)

        requireView().findViewById<EditText>(R.id.dayInput)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                    Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit

                override fun afterTextChanged(s: Editable?) {
                    // Only an entry of exactly two characters is judged, so a single digit such as
                    // "7" neither advances nor shakes. "07" passes and moves focus to the month
                    // field, while "00" or "45" shakes.
                    if (s?.length == 2) {
                        if (isDayCorrect()) {
                            requireView().findViewById<EditText>(R.id.monthInput)
                                .requestFocus(View.FOCUS_RIGHT)
                        } else {
                            shake()
                        }
                    }
                }
            })

        requireView().findViewById<EditText>(R.id.monthInput)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                    Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit

                override fun afterTextChanged(s: Editable?) {
                    if (s?.length == 2) {
                        if (isMonthCorrect()) {
                            requireView().findViewById<EditText>(R.id.yearInput)
                                .requestFocus(View.FOCUS_RIGHT)
                        } else {
                            shake()
                        }
                    }
                }
            })

        requireView().findViewById<EditText>(R.id.yearInput)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                    Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit

                override fun afterTextChanged(s: Editable?) {
                    // Unlike day and month, a full four-digit year only triggers the combined
                    // check and never moves focus or opens the next screen.
                    if (s?.length == 4) {
                        val ok = checkDate()
                        if (!ok) {
                            shake()
                        }
                    }
                }
            })

        // Returning true consumes the Next action, so the IME does not also perform its default
        // handling.
        requireView().findViewById<EditText>(R.id.yearInput)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    openGenderPicker()
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<AppCompatButton>(R.id.continueBtn)
            .setOnClickListenerWithLock { openGenderPicker() }
    }

    private fun isDayCorrect(): Boolean {
        // Empty or non-numeric text makes toInt throw, which is caught and returned as an invalid
        // day.
        return try {
            val day = requireView().findViewById<EditText>(R.id.dayInput).text.toString().toInt()
            day in 1..31
        } catch (e: Throwable) {
            false
        }
    }

    private fun isMonthCorrect(): Boolean {
        return try {
            val month = requireView().findViewById<EditText>(R.id.monthInput).text.toString().toInt()
            month in 1..12
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * This is a coarse range check. February allows up to 29 in any year and every other month up
     * to 31, so inputs like 31.04.1990 or 29.02.1990 pass here and are rejected later by the
     * strict parse in openGenderPicker. Any unparsable field makes the whole result false.
     */
    private fun checkDate(): Boolean {
        return try {
            val day = requireView().findViewById<EditText>(R.id.dayInput).text.toString().toInt()
            val month = requireView().findViewById<EditText>(R.id.monthInput).text.toString().toInt()
            val year = requireView().findViewById<EditText>(R.id.yearInput).text.toString().toInt()
            val dayOk = if (month == 2) {
                day in 1..29
            } else {
                day in 1..31
            }
            val monthOk = month in 1..12
            // birth year from 1940 up to 18 years before the current year
            val yearOk = year in 1940..(calendar.get(Calendar.YEAR) - 18)
            dayOk && monthOk && yearOk
        } catch (e: Throwable) {
            false
        }
    }

    fun openGenderPicker() {
        if (checkDate()) {
            // STRICT resolution throws on impossible dates that checkDate accepts, which lands in
            // the catch below. The "uuuu" year pattern is used because STRICT with "yyyy" would
            // also require an era field.
            try {
                // Day and month are zero-padded to match the "uuuu.MM.dd" pattern, e.g. day "5",
                // month "3", year "1990" gives "1990.03.05".
                val birthDate = LocalDate.parse(
                    requireView().findViewById<EditText>(R.id.yearInput).text.toString() + "." +
                        String.format("%02d", requireView().findViewById<EditText>(R.id.monthInput).text.toString().toIntOrNull()) + "." +
                        String.format("%02d", requireView().findViewById<EditText>(R.id.dayInput).text.toString().toIntOrNull()),
                    DateTimeFormatter.ofPattern("uuuu.MM.dd").withResolverStyle(ResolverStyle.STRICT)
                )
                addFragment(
                    GenderPickerFragment.newInstance(
                        requireArguments().getString("phone_code_hash")!!,
                        requireArguments().getString("name")!!,
                        birthDate
                    )
                )
            } catch (e: Exception) {
                // A date that passed checkDate but failed parsing is reported with the raw field
                // text, then the user sees the same shake as for a failed check.
                sendThrowable(
                    IllegalStateException(
                        "fail parse day: ${requireView().findViewById<EditText>(R.id.dayInput)
                            .text} month: ${requireView().findViewById<EditText>(R.id.monthInput).text} year: ${requireView().findViewById<EditText>(R.id.yearInput).text}",
                        e
                    )
                )
                shake()
            }
        } else {
            shake()
        }
    }

    private fun shake() {
        requireView().findViewById<EditText>(R.id.dayInput).shake(dpF(3))
        requireView().findViewById<EditText>(R.id.monthInput).shake(dpF(3))
        requireView().findViewById<EditText>(R.id.yearInput).shake(dpF(3))
    }

    override fun onDestroyView() {
        // Hides the keyboard from each field before the base class tears the view down.
        requireView().findViewById<EditText>(R.id.dayInput)?.hideKeyboard()
        requireView().findViewById<EditText>(R.id.monthInput)?.hideKeyboard()
        requireView().findViewById<EditText>(R.id.yearInput)?.hideKeyboard()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The keyboard request is deferred by 100 ms. The lambda looks the field up again through
        // the nullable view, so it does nothing if the view was destroyed before it runs.
        requireView().findViewById<EditText>(R.id.dayInput)?.postDelayed({
            view?.findViewById<EditText>(R.id.dayInput)?.showKeyboard()
        }, 100)
    }

    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_sign_up_birth_date
    }
}
