/*
 * Base for message inputs that switch between the system keyboard and an emoji panel. Subclasses
 * supply the EditText and two icon resources. If emojiLayout is set, the button flips that
 * container's showEmoji flag and calls update. Otherwise it shows or hides emojiKeyboard and the
 * soft keyboard itself, tracking state in currentShowMessageBg. Emoji clicks insert at the caret,
 * and removal sends a delete key event.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.hideKeyboard
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.showKeyboard
import cool.blaster.util.showKeyboardOnView
import cool.emoji.Emoji

abstract class BaseEmojiInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), EmojiKeyboardContainer.OnKeyboardListener, EmojiKeyboard.OnKeyboardsListener {
    abstract val messageInput: EditText
    abstract val showEmojiIcon: Int
    abstract val showKeyboardIcon: Int

    /**
     * The setter registers this view as both listeners on the new container.
     */
    var emojiLayout: EmojiKeyboardContainer? = null
        set(value) {
            field = value
            value?.onKeyboardListener = this
            field?.setKeyboardListener(this)
        }

    var emojiKeyboard: EmojiKeyboard? = null

    /**
     * Must be set through setShowEmojiButton before the toggle callbacks run, since they use it
     * without checks.
     */
    lateinit var showEmojiBtn: ImageView
    /**
     * Tracks the button's icon when there is no container; showEmojiIcon means the emoji panel is
     * hidden.
     */
    var currentShowMessageBg: Int = showEmojiIcon

    fun getText() = messageInput.text.toString()
    fun setText(text: String) {
        // Any exception from setText is swallowed, leaving the previous text in place.
        try {messageInput.setText(text)} catch (_: Throwable) {}
    }

    fun setShowEmojiButton(showEmojiBtn: ImageView) {
        this.showEmojiBtn = showEmojiBtn
        this.showEmojiBtn.setOnClickListenerWithLock {
            if (emojiLayout != null) {
                emojiLayout!!.showEmoji = !emojiLayout!!.showEmoji
                emojiLayout!!.update()
            } else if (currentShowMessageBg == showEmojiIcon) {
                currentShowMessageBg = showKeyboardIcon
                showEmojiBtn.setImageResource(showKeyboardIcon)
                emojiKeyboard?.visibility = View.VISIBLE
                hideKeyboard(messageInput)
            } else {
                currentShowMessageBg = showEmojiIcon
                showEmojiBtn.setImageResource(showEmojiIcon)
                emojiKeyboard?.visibility = View.GONE
                showKeyboard(messageInput)
            }
        }
    }

    /**
     * Only the shown case updates the icon; hiding the keyboard leaves it as it is.
     */
    override fun onToggleKeyboard(show: Boolean) {
        if (show) {
            showEmojiBtn.setImageResource(showEmojiIcon)
        }
    }

    override fun onToggleEmoji(show: Boolean) {
        if (show) {
            showEmojiBtn.setImageResource(showKeyboardIcon)
        } else {
            showEmojiBtn.setImageResource(showEmojiIcon)
        }
    }

    override fun showKeyboard() {
        context.activity()?.showKeyboardOnView(messageInput)
    }

    override fun onEmojiClicked(emoji: String) {
        // selectionEnd can be negative when the field has no selection, so the value is clamped to
        // 0 and the emoji goes at the start.
        var start = messageInput.selectionEnd
        if (start < 0) {
            start = 0
        }
        try {
            // E.g. with the caret at 3 and a span of length 2, the span is inserted at 3 and the
            // caret moves to 5; any failure leaves the text unchanged.
            val emojiSpan = Emoji.replaceEmoji(emoji, dp(20), false)
            messageInput.setText(
                messageInput.text.insert(
                    start,
                    emojiSpan.text
                )
            )
            start += emojiSpan.text.length
            messageInput.setSelection(start, start)
        } catch (_: Throwable) {

        }
    }

    override fun onEmojiRemove() {
        // Blank or whitespace-only text sends no delete key.
        if (messageInput.text.isNullOrBlank()) return
        messageInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

}
