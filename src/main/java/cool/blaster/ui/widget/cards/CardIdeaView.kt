/*
 * Shows one interview idea card in a card view, with a single-line name-and-age caption overlaid
 * at the top. bindCards stores the idea and an optional idea name, then hands bindUser a user
 * built from a one-element list holding that idea, at index 0. initCard fills the question line
 * and the caption from the stored idea. The idea is assigned before bindUser runs, so anything
 * bindUser triggers can already read it.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.api.data.InterviewIdeaCard
import cool.blaster.api.data.UserData
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.CardEventProvider
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.isAppOnScreen
import cool.blaster.util.setShadow

class CardIdeaView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CardItemView(context, attrs, defStyleAttr) {

    override var showedAt: String = "ideas"
    override var currentState = CardEventProvider.Type.DEFAULT
    private val userNameAndAge: AppCompatTextView
    /**
     * Set only by bindCards, so reading it before bindCards has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var idea: InterviewIdeaCard
    private var ideaName: String? = null

    init {
        userNameAndAge = AppCompatTextView(context).apply {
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
        // Full width, centered at the top with a 14dp top margin, so it sits over the card
        // content.
        addView(userNameAndAge, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                0,
                dp(14),
                0,
                0
        ))
    }

    /**
     * Follows fragment visibility rather than currentState, unlike CardProfileView.
     */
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

    override fun initCard() {
        super.initCard()
        // The question line is overridden only when the idea has no timelines. A label takes
        // priority over ideaName. If the label maps to resource id 0, nothing is set and ideaName
        // is not used as a fallback.
        if (idea.timelines.isNullOrEmpty()) {
            if (idea.label != null) {
                val labelText = idea.getLabelText()
                if (labelText != 0) {
                    interviewQuestion.setText(labelText)
                    interviewQuestion.visibility = View.VISIBLE
                }
            } else if (ideaName != null) {
                interviewQuestion.text = ideaName!!
                interviewQuestion.visibility = View.VISIBLE
            }
        }
        // If the idea has no user, the caption keeps whatever text it had before.
        idea.user?.let {
            userNameAndAge.text = it.getFullNameFormated()
        }
    }

    fun bindCards(ideaName: String?, idea: InterviewIdeaCard) {
        this.idea = idea
        this.ideaName = ideaName
        bindUser(UserData.buildFakeFromIdeaCards(arrayListOf(idea)), 0)
    }
}
