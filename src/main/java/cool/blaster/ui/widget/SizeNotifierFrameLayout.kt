/*
 * Pads its own bottom edge by the bottom system window inset and treats that inset as the keyboard
 * height. On each inset dispatch, the callback registered in init updates the padding, stores the
 * size, and then notifies the single optional listener whether the keyboard counts as shown.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

import cool.blaster.util.dp
import cool.blaster.util.doOnApplyWindowInsets

class SizeNotifierFrameLayout @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {
    private companion object {
        /**
         * Insets at or below this height count as no keyboard, so a 48dp bottom inset reports
         * hidden and a 300dp one reports shown.
         */
        private val MIN_KEYBOARD_SIZE = dp(100)
    }

    private var keyboardStateListener: ((Boolean) -> Unit)? = null

    init {
        // The bottom system inset is taken as the keyboard height
        doOnApplyWindowInsets { _, initialPadding ->
            val bottom = initialPadding.bottom + systemWindowInsetBottom
            setPadding(paddingLeft, paddingTop, paddingRight, bottom)
            setKeyboardSize(systemWindowInsetBottom)
        }
    }

    private var keyboardSize = 0

    private fun setKeyboardSize(keyboardSize: Int) {
        this.keyboardSize = keyboardSize
        keyboardStateListener?.invoke(isKeyboardShowed())
    }

    fun isKeyboardShowed() = keyboardSize > MIN_KEYBOARD_SIZE

    fun setKeyboardStateListener(keyboardStateListener: ((Boolean) -> Unit)?) {
        this.keyboardStateListener = keyboardStateListener
    }
}
