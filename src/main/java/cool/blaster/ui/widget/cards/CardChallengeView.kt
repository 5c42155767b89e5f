/*
 * Extends CardItemView with a full-width action button pinned near the bottom. When tapped, the
 * button opens a screen using the bound user's meta action and ideaId. bindUser and initCard both
 * show the title in nameView; each also hides a different set of counters. bindUser sets the
 * button label from meta.actionText. initCard fills the teaser switcher with the subtitle.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.util.CardEventProvider
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.setOnClickListenerWithLock

class CardChallengeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardItemView(context, attrs, defStyleAttr) {

    override var showedAt: String = "feed"

    override var currentState: CardEventProvider.Type = CardEventProvider.Type.DEFAULT

    /**
     * The click reads user?.meta at tap time, so it follows whichever user is bound then. If user
     * or meta is null, nothing happens.
     */
    private val actionBtn = Button(context, null, 0, R.style.ColoredButton).apply {
        gravity = Gravity.CENTER
        textSize = 16f
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setBackgroundResource(R.drawable.ripple_white)
        setTextColor(getColor(R.color.black))
        setOnClickListenerWithLock {
            user?.meta?.let { context.openFragmentByAction(it.action, it.ideaId) }
        }
    }

    init {
        // The button is 38dp tall and sits 10dp above the home tabs. Its top edge is therefore
        // home_tabs_height + 48dp from the bottom.
        addContentView(actionBtn, LayoutParams(-1, dp(38), Gravity.BOTTOM).apply {
            marginStart = dp(16)
            bottomMargin = resources.getDimension(R.dimen.home_tabs_height).toInt() + dp(10)
            marginEnd = dp(16)
        })
        // The content margin is home_tabs_height + 54dp. With the button's top at tabs + 48dp,
        // this leaves a 6dp gap above the button.
        setMarginBottom(resources.getDimension(R.dimen.home_tabs_height).toInt() + dp(38) + dp(16))
    }

    override fun bindUser(user: UserData, position: Int, isFirst: Boolean) {
        super.bindUser(user, position, isFirst)
        findViewById<TextView>(R.id.userReactionsInfo).isGone = true
        findViewById<TextView>(R.id.ctrView).isGone = true
        findViewById<TextView>(R.id.nameView).isVisible = true

        findViewById<TextView>(R.id.nameView).text = user.title

        // Any actionText other than the four listed values falls back to general_continue,
        // including a null meta or a null actionText. For example, "add_video" maps to
        // R.string.add_video.
        actionBtn.setText(
            when (user.meta?.actionText) {
                "start_interview" -> R.string.ideas_btn_interview
                "add_video" -> R.string.add_video
                "participate" -> R.string.general_participate
                "learn_more" -> R.string.general_learn_more
                else -> R.string.general_continue
            }
        )
    }

    /**
     * Unlike bindUser, this hides viewsCountView and reactionsCountView rather than the reactions
     * info and CTR views. It also shows the teasers switcher with the subtitle.
     */
    override fun initCard() {
        super.initCard()
        findViewById<TextView>(R.id.nameView).text = user?.title
        findViewById<TextView>(R.id.nameView).isVisible = true
        findViewById<TextView>(R.id.viewsCountView).isGone = true
        findViewById<TextView>(R.id.reactionsCountView).isGone = true
        findViewById<TextSwitcher>(R.id.teasersView).apply {
            isVisible = true
            setCurrentText(user?.subtitle)
        }
    }
}
