/*
 * Supplies a concrete BaseEmojiInputLayout with two drawable ids for the emoji and keyboard toggle
 * icons and its own message field. The field is a centered, borderless, five-line edit text styled
 * white over a shadow and created with an AppBluePrimary-themed context. The init block adds it as
 * a child.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.setShadow

class PhotoCardInputLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseEmojiInputLayout(context, attrs, defStyleAttr) {

    override val showEmojiIcon: Int
        get() = R.drawable.ic_camera_emoji
    override val showKeyboardIcon: Int
        get() = R.drawable.ic_camera_emoji_cancel

    /**
     * Property initializers run in declaration order before the init block, so messageInput is
     * fully built and styled by the time addView runs.
     */
    override val messageInput: AppCompatEditText = AppCompatEditText(
        ContextThemeWrapper(context, R.style.AppBluePrimary)
    ).apply {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        // One margin value from dp(35) is applied to all four sides of the centered field.
        val margin = params.dp(35)
        params.setMargins(margin, margin, margin, margin)
        layoutParams = params

        maxLines = 5
        // setLines fixes the height at exactly five lines, so the box keeps its size even when
        // empty, while maxLines caps growth at the same count.
        setLines(5)

        // App-level color lookup, not the view's own context
        setShadow(
            radius = 1f,
            shadowColor = cool.blaster.util.getColor(R.color.black30),
            dx = 0f,
            dy = dpF(1f)
        )

        setTextColor(getColor(R.color.white))
        setHintTextColor(getColor(R.color.white60))
        setTextSize(25f)
        setHint(R.string.photobio_placeholder)
        gravity = Gravity.CENTER

        // Clearing the background drops the default EditText underline and padding drawable, so
        // only the text and its shadow show.
        background = null

        // Font loading is skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(this.context, R.font.google_sans_medium)
        }
    }

    init {
        addView(messageInput)
    }

}
