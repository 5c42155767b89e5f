/*
 * Card view for a profile screen. It keeps a fixed 16dp bottom margin, and it counts as resumed
 * only while currentState is RESUME. bottomInset is a getter without a backing field, so reading
 * it during init already gives dp(16).
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import cool.blaster.util.CardEventProvider
import cool.blaster.util.dp
import cool.blaster.util.isAppOnScreen

class CardProfileView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardItemView(context, attrs, defStyleAttr) {

    override var showedAt: String = "profile"
    override var currentState = CardEventProvider.Type.DEFAULT

    init {
        val bottomMargin = bottomInset
        setMarginBottom(bottomMargin)
    }

    override val isResumed: Boolean
        get() = currentState == CardEventProvider.Type.RESUME

    override fun play() {
        if (isAppOnScreen && !isPlaying) {
            togglePlay(true)
        }
    }

    override val bottomInset: Int get() = dp(16)
}
