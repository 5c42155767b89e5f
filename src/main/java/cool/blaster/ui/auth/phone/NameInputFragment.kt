/*
 * Asks for the user's name as the step before the birth date screen, carrying forward the phone
 * code hash received in its arguments. Both the keyboard Next action and the continue button go
 * through openBirthDayInput. That method rejects names shorter than two characters after trimming
 * and otherwise pushes BirthDateFragment with the hash and the name. The keyboard is shown on
 * resume and hidden when the view is destroyed.
 */
package cool.blaster.ui.auth.phone

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.updatePadding
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getKeyboardHeight
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.hideKeyboard
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.showKeyboard

class NameInputFragment : Fragment() {

    companion object {
        const val PHONE_CODE_HASH = "phone_code_hash"

        fun newInstance(phoneCodeHash: String) = NameInputFragment().also {
            it.arguments = bundleOf(PHONE_CODE_HASH to phoneCodeHash)
        }
    }

    override val swipeType = SwipeType.NONE

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        // The top padding gets the status bar height and the bottom padding gets the keyboard
        // height, each added to the initial padding.
        view.doOnApplyWindowInsets { _, initial ->
            view.updatePadding(
                top = initial.top + getStatusBarHeight(),
            )
            view.updatePadding(bottom = initial.bottom + getKeyboardHeight())
        }
        requireView().findViewById<EditText>(R.id.nameInput)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    openBirthDayInput()
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<AppCompatButton>(R.id.continueBtn)
            .setOnClickListenerWithLock { openBirthDayInput() }
    }

    fun openBirthDayInput() {
        // Whitespace is ignored only for this length check. "  A " trims to "A", which has length
        // 1 and shakes, while "  Al" passes and is forwarded untrimmed.
        if (requireView().findViewById<EditText>(R.id.nameInput).text.toString().trim().length < 2) {
            requireView().findViewById<EditText>(R.id.nameInput).shake()
            return
        }
        addFragment(
            BirthDateFragment.newInstance(
                requireArguments().getString(PHONE_CODE_HASH)!!,
                requireView().findViewById<EditText>(R.id.nameInput).text.toString()
            )
        )
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<EditText>(R.id.nameInput)?.showKeyboard()
    }

    override fun onDestroyView() {
        requireView().findViewById<EditText>(R.id.nameInput)?.hideKeyboard()
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_signup_name_input
    }
}
