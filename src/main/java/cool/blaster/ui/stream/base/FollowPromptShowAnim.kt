/*
 * Loads the follow-prompt entry animation with the default cubic-bezier easing. Unlike the hide
 * animation it attaches no listener, so it changes no visibility itself.
 */
package cool.blaster.ui.stream.base

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import cool.blaster.R
import cool.blaster.ui.helpers.CubicBezierInterpolator

class FollowPromptShowAnim(
    private val context: Context
) : () -> Animation {

    override fun invoke(): Animation {
        return AnimationUtils.loadAnimation(context, R.anim.follow_prompt_in).apply {
            interpolator = CubicBezierInterpolator.DEFAULT
        }
    }

}
