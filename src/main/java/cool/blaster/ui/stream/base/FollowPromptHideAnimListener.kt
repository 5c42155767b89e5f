/*
 * Sets the controls view's follow prompt to GONE once its hide animation ends, so it no longer
 * takes layout space. Start and repeat events are ignored.
 */
package cool.blaster.ui.stream.base

import android.view.View
import android.view.animation.Animation

class FollowPromptHideAnimListener(
    private val view: StreamControlsView
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) { }

    override fun onAnimationEnd(animation: Animation?) {
        view.followPromptView.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) { }

}
