/*
 * Builds the follow-prompt exit animation from follow_prompt_out with the default cubic-bezier
 * easing, and adds a listener that hides the prompt when the animation ends. Each call returns a
 * new Animation.
 */
package cool.blaster.ui.stream.base

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import cool.blaster.R
import cool.blaster.ui.helpers.CubicBezierInterpolator

class FollowPromptHideAnim(
    private val view: StreamControlsView,
    private val context: Context
) : () -> Animation {

    override fun invoke(): Animation {
        return AnimationUtils.loadAnimation(context, R.anim.follow_prompt_out).apply {
            interpolator = CubicBezierInterpolator.DEFAULT
            setAnimationListener(FollowPromptHideAnimListener(view))
        }
    }

}
