/*
 * Wraps a chat text field, an emoji toggle button and a send button in one layout whose look
 * follows whether the field holds any non-blank text. A text watcher on the field compares the
 * trimmed length of the new text with the length it stored last time, and only on a change between
 * empty and non-empty does it swap the field background, tint the emoji button and play one of two
 * colour animators on the send icon. Both animators drive the same mutated send drawable, so the
 * one running is ended before the other starts. The init block adds the children and hands the
 * emoji button to the base class.
 */
package cool.blaster.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.getColor

class CardMessageInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseEmojiInputLayout(context, attrs, defStyleAttr) {

    override val messageInput: EditTextBoldCursor = EditTextBoldCursor(ContextThemeWrapper(context, R.style.AppBluePrimary)).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }
        setPadding(0, 0, 0, 0)
        setTextSize(16f)
        // The field is focusable only if it is already enabled at construction time.
        isFocusable = isEnabled
        setHintTextColor(getColor(R.color.white50))
        setHint(R.string.chat_field_placeholder)
        gravity = Gravity.CENTER_VERTICAL
        // Multi-line text that grows to at most four lines before it scrolls.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        maxLines = 4
        setBackgroundResource(R.drawable.card_message_input_bg)
        // Keeps the keyboard from opening its full-screen extract editor in landscape.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI

        setTextColor(ContextCompat.getColor(context, R.color.title))

        // Layout previews skip loading the font resource.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(this.context, R.font.roboto_regular)
        }

        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // lastInputLength holds the trimmed length from the previous call, so only the
                // empty/non-empty edge triggers a branch. Typing "h" after "" gives 0 then
                // non-blank, so the first branch runs; "hi" after "h" matches neither branch;
                // deleting back to "  " is blank after a stored length of 2, so the second branch
                // runs.
                val text = editable.toString()

                val newInputLength = text.trim().length

                when {
                    (lastInputLength == 0 && editable!=null && !editable.isBlank()) -> {
                        setBackgroundResource(R.drawable.card_message_input_bg_active)
                        showEmojiBtn.clearColorFilter()
                        // Ending the opposite animator snaps its tint to its end value, so the two
                        // never run against the same drawable at once.
                        emptyAnimator.end()
                        fillAnimator.start()
                    }
                    (lastInputLength > 0 && (editable==null || editable.isBlank())) -> {
                        setBackgroundResource(R.drawable.card_message_input_bg)
                        showEmojiBtn.setColorFilter(getColor(R.color.white50))
                        fillAnimator.end()
                        emptyAnimator.start()
                    }
                }

                // Trimming makes whitespace-only text count as 0, so the next non-blank character
                // counts as a fresh fill.
                lastInputLength = newInputLength
            }
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Trimmed length of the text seen by the last afterTextChanged call; 0 means the field counted
     * as empty.
     */
    private var lastInputLength = 0

    override val showEmojiIcon = R.drawable.ic_chat_emoji
    override val showKeyboardIcon = R.drawable.ic_chat_emoji_cancel

    val sendBtn = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(dp(40), dp(40)).apply {
            marginEnd = dp(12)
            bottomMargin = dp(10)
            gravity = Gravity.END or Gravity.BOTTOM
        }
        // Raised above the sibling views so the button stays on top of the field where they
        // overlap.
        translationZ = 1f
        scaleType = android.widget.ImageView.ScaleType.CENTER
        setImageResource(R.drawable.ic_send)
        // Starting tint matches the start value of fillAnimator, so the first fill animates from
        // the colour already shown.
        imageTintList = ColorStateList.valueOf(getColor(R.color.white50))
    }

    /**
     * mutate() keeps the tint changes from reaching other users of the same drawable resource. The
     * animator writes the drawable's "tint" property from white50 to chats_bg over 200 ms, and
     * emptyAnimator runs the reverse.
     */
    val fillAnimator: ObjectAnimator =
        ObjectAnimator.ofArgb(sendBtn.drawable.mutate(), "tint", getColor(R.color.white50), getColor(R.color.chats_bg))
            .apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 200
            }

    val emptyAnimator: ObjectAnimator =
        ObjectAnimator.ofArgb(sendBtn.drawable.mutate(), "tint", getColor(R.color.chats_bg), getColor(R.color.white50))
            .apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 200
            }

    fun setSendBtnClickListener(listener: (view: View)->Unit) {
        sendBtn.setOnClickListener { view->
            listener(view)
        }
    }

    init {
        addView(messageInput)

        // The emoji button is grey-filtered while the field is empty, and the text watcher clears
        // or restores that filter.
        showEmojiBtn = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dp(44), dp(44)).apply {
                gravity = Gravity.START
            }
            scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(18), 0, 0, 0)
            setColorFilter(ContextCompat.getColor(context, R.color.white50))
            setImageResource(showEmojiIcon)
        }
        setShowEmojiButton(this.showEmojiBtn)

        // Children are added in this order, so sendBtn is drawn last.
        addView(showEmojiBtn)
        addView(sendBtn)
    }
}
