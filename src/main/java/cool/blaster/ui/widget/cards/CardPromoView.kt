/*
 * Shows a promo idea as a card view, with its subtitle as a single-line caption overlaid at the
 * top. bindCards sets the caption and binds a user built from the idea's promo cards, starting at
 * index 0. Playback starts only while the app is on screen, and resumed state follows fragment
 * visibility.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.api.data.UserData
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.CardEventProvider
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.isAppOnScreen
import cool.blaster.util.setShadow

class CardPromoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardItemView(context, attrs, defStyleAttr) {

    override var showedAt: String = "ideas"
    override var currentState = CardEventProvider.Type.DEFAULT
    private val title: AppCompatTextView
    private var idea: Idea? = null

    init {
        title = AppCompatTextView(context).apply {
            // The layout editor preview skips the font load and renders with the default typeface.
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }
            gravity = Gravity.CENTER_HORIZONTAL
            isSingleLine = true
            setPadding(0, dp(10), 0, dp(10))
            setShadow(20f, 0f, 0f, getColor(R.color.black40))
            setTextColor(getColor(R.color.white))
            textSize = 16f
        }
        // Full width, centered at the top with a 14dp top margin.
        addView(title, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                0,
                dp(14),
                0,
                0
        ))
    }

    override val isResumed: Boolean
        get() = isFragmentVisibleByProvider

    /**
     * The isPlaying check keeps repeated calls from toggling playback a second time.
     */
    override fun play() {
        if (isAppOnScreen && !isPlaying) {
            togglePlay(true)
        }
    }

    /**
     * The caption is set before bindUser, so it is in place whatever bindUser triggers.
     */
    fun bindCards(idea: Idea) {
        this.idea = idea
        title.text = idea.subtitle
        bindUser(UserData.buildFakeFromCards(idea.cardsPromo), 0)
    }
}
