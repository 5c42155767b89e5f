/*
 * Coordinates a content view with an EmojiKeyboard child so that the emoji panel takes the place
 * of the soft keyboard. After each measure notifyLayout works out how much of the root view the
 * soft keyboard covers, then either stores that height and reserves it as the content's bottom
 * margin, shows the emoji panel when showEmoji is set, or clears the margin. update is the
 * explicit toggle: it sizes the panel from the stored height, hiding the soft keyboard when the
 * panel opens and asking the listener to show it again when the panel closes. The stored height
 * lets the panel match the soft keyboard it replaces.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.getIntPref
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.getWindowInsets
import cool.blaster.util.hideKeyboard
import cool.blaster.util.putIntPref
import kotlin.math.max

class EmojiKeyboardContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var onKeyboardListener: OnKeyboardListener? = null
    var showEmoji = false
    private var openKeyboardRunnable: Runnable? = null
    private var waitingForKeyboardOpen = false
    /**
     * Records whether the soft keyboard was open at the moment the emoji panel opened.
     */
    private var showKeyboard = true

    /**
     * Reused by every height calculation to hold the visible window frame.
     */
    private val rect = Rect()


    companion object {
        private const val PREF_KEY = "pref_keyboard_key"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Log.d("EmojiKeyboardContainer", "onMeasure")
        // Runs after every measure pass, so panel visibility and margins track the soft keyboard
        // as it opens or closes.
        notifyLayout()
    }

    fun setKeyboardListener(listener: EmojiKeyboard.OnKeyboardsListener) {
        findEmojiKeyboard()?.listener = listener
    }

    fun update() {
        val emojiKeyboard = findEmojiKeyboard() ?: return

        // Acts only on a change: opening needs the panel hidden, and closing needs it visible.
        if (showEmoji && emojiKeyboard.visibility == View.GONE) {
            showKeyboard = isKeyboardShow()
            findEmojiKeyboard()?.keyboardHeight = getKeyboardHeight()
            findContentLayoutParams()?.let {
                // Reserves the panel's height below the content, so the panel sits where the soft
                // keyboard was.
                it.bottomMargin = getKeyboardHeight()
            }
            findEmojiKeyboard()?.visibility = View.VISIBLE
            onKeyboardListener?.onToggleEmoji(true)
            if (showKeyboard) {
                context?.activity()?.hideKeyboard()
            }
        } else if (!showEmoji && emojiKeyboard.visibility == View.VISIBLE) {
            if (showKeyboard) {
                showKeyboard = false
            }
            // Called whenever the panel closes, whether or not the soft keyboard was open before.
            onKeyboardListener?.showKeyboard()
            findEmojiKeyboard()?.visibility = View.GONE
            onKeyboardListener?.onToggleEmoji(false)
        }
    }

    fun hideEmojiKeyboard() {
        showEmoji = false
        findEmojiKeyboard()?.visibility = View.GONE
        onKeyboardListener?.onToggleEmoji(false)
        notifyLayout()
    }

    private fun notifyLayout() {
        val height = getCurrentKeyboardHeight()
        // A covered height above 36dp counts as an open soft keyboard, which takes priority over
        // the emoji panel.
        if (isKeyboardShow(height)) {
            putIntPref(PREF_KEY, height)
            findContentLayoutParams()?.let {
                it.bottomMargin = height
            }
            findEmojiKeyboard()?.visibility = View.GONE
            onKeyboardListener?.onToggleEmoji(false)
        } else if (showEmoji) {
            findEmojiKeyboard()?.visibility = View.VISIBLE
            onKeyboardListener?.onToggleEmoji(true)
        } else if (!waitingForKeyboardOpen) {
            findContentLayoutParams()?.let {
                it.bottomMargin = 0
            }
            findEmojiKeyboard()?.visibility = View.GONE
            onKeyboardListener?.onToggleEmoji(false)
        }
    }

    /**
     * Returns the first EmojiKeyboard child found, or null if there is none.
     */
    private fun findEmojiKeyboard(): EmojiKeyboard? {
        for (i in 0 until childCount) {
            if (getChildAt(i) is EmojiKeyboard) {
                return getChildAt(i) as EmojiKeyboard
            }
        }
        return null
    }

    private fun findContentLayoutParams(): ViewGroup.MarginLayoutParams? {
        // The content must be child 0, with at least one more child such as the panel; otherwise
        // no margin is changed.
        if (childCount >= 2) {
            val contentLayout = getChildAt(0)
            val layoutParams = contentLayout.layoutParams
            return if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null
        }
        return null
    }

    // Height of the root view not covered by the visible window frame
    private fun getCurrentKeyboardHeight(): Int {
        val rootView = rootView
        getWindowVisibleDisplayFrame(rect)
        // The status bar height is subtracted only when the visible frame does not start at the
        // top.
        val height = rootView.height - if (rect.top != 0) getStatusBarHeight() else 0
        val windowInsets = rootView.getWindowInsets()
        // For example, with a root 2000 tall, rect.top 60, a status bar of 60, a stable bottom
        // inset of 120 and a frame from 60 to 1100: 1940 - 120 - 1040 = 780.
        return max(0, height - (windowInsets?.stableInsetBottom ?: 0) - (rect.bottom - rect.top))
    }

    private fun getKeyboardHeight(): Int {
        // Uses the stored height first; if none is stored and the soft keyboard is open, it
        // measures and stores the current height; if that still gives 0, it uses 250dp.
        var keyboardHeight = getIntPref(PREF_KEY, 0)
        if (keyboardHeight == 0 && isKeyboardShow()) {
            keyboardHeight = getCurrentKeyboardHeight()
            putIntPref(PREF_KEY, keyboardHeight)
        }
        if (keyboardHeight == 0) {
            keyboardHeight = dp(250)
        }
        return keyboardHeight
    }

    private fun isKeyboardShow(height: Int = getCurrentKeyboardHeight()): Boolean {
        // The 36dp threshold keeps small leftover gaps from being taken for a keyboard.
        return height > dp(36)
    }

    init {
        // Re-apply the layout params whenever window insets change
        setOnApplyWindowInsetsListener { _, insets ->
            layoutParams = layoutParams as ViewGroup.LayoutParams
            // The insets are returned unchanged, so child views still receive them.
            insets
        }
    }

    override fun requestLayout() {
        super.requestLayout()
        Log.d("EmojiKeyboardContainer", "requestLayout")
    }

    interface OnKeyboardListener {
        fun onToggleKeyboard(show: Boolean)
        fun onToggleEmoji(show: Boolean)
        fun showKeyboard()
    }
}
