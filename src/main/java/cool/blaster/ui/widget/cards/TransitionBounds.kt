/*
 * Builds a fresh 150ms ChangeBounds transition that animates size changes without using clip
 * bounds.
 */
package cool.blaster.ui.widget.cards

import androidx.transition.ChangeBounds

object TransitionBounds: () -> ChangeBounds {

    override fun invoke(): ChangeBounds {
        return ChangeBounds().apply {
            duration = 150
            resizeClip = false
        }
    }
}
