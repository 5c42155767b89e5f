/*
 * Row holder for an idea with an action button, built on the cards row. Bind first calls the
 * parent bind so idea is set. It then replaces the background with a gradient picked by
 * meta.color, sets the button text and sets both click handlers. The button opens login when the
 * user is not authorized, and otherwise opens the interview tab of the card creator for this idea.
 */
package cool.blaster.ui.adapter.holders

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.activity
import cool.blaster.util.getColor
import cool.blaster.util.logEvent
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.setOnClickListenerWithLock

class IdeaWithActionHolder(containerView: View) : IdeaWithCardsHolder(containerView) {

    init {
        containerView.findViewById<ImageView>(cool.blaster.app.R.id.arrow).setColorFilter(getColor(R.color.black30))
    }

    /**
     * idea.meta must be non-null here, because each !! access throws otherwise.
     */
    override fun bind(idea: Idea) {
        super.bind(idea)

        // Colors from 1 to gradientsIdeas.size pick that gradient, and anything else falls back to
        // 1, so a color of 0 or of size+1 both get gradient 1.
        itemView.background = GradientHelper.run {
            if (1 <= (idea.meta!!.color) && gradientsIdeas.size >= (idea.meta!!.color)) {
                getIdeaGradient(idea.meta!!.color)
            } else getIdeaGradient(1)
        }

        containerView.findViewById<AppCompatButton>(cool.blaster.app.R.id.addCardBtn).setText(
            if (idea.isInterview()) R.string.ideas_btn_interview
            else R.string.ideas_btn_video
        )

        containerView.findViewById<AppCompatButton>(cool.blaster.app.R.id.addCardBtn).setOnClickListenerWithLock {
            openInterview()
        }
        // Replaces the click listener set in IdeaHolder. An "interview" action is passed on as
        // null, and every other action is passed unchanged.
        itemView.setOnClickListenerWithLock {
            if (idea.meta!!.action == "interview") {
                it.context.openFragmentByAction(null, beatId = idea.id)
            } else
                it.context.openFragmentByAction(idea.meta!!.action, beatId = idea.id)
        }
    }

    /**
     * The event is logged only on the authorized path, just before the creator opens with the idea
     * id and tag.
     */
    private fun openInterview() {
        if (!AccountManager.isAuthorized()) {
            itemView.context
                .activity()?.addFragment(LoginFragment.newInstance())
        } else {
            logEvent("add_card", "from", "ideas_list")
            itemView.context.activity()?.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW, idea.id, hashtag = idea.tag))
        }
    }
}
