/*
 * Animates the gallery between its normal state and a folder list. Showing fades the close and
 * more buttons out, fades the list in and turns the arrow to 90 degrees. Hiding reverses the fades
 * and turns the arrow to -90. Both methods cancel and replace one shared AnimatorSet, so a new
 * call interrupts a running one, and each ObjectAnimator, given only an end value, continues from
 * where the views stopped.
 */
package cool.blaster.ui.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

private const val ANIMATION_DURATION = 250L

/**
 * This class is responsible for performing albums list show/hide animation.
 */
class GalleryFoldersAnimator {

    /**
     * Replaced with a fresh set on every show or hide instead of being refilled.
     */
    private var foldersAnimator = AnimatorSet()

    fun cancel() {
        // Listeners are dropped first because cancelling ends the set and would otherwise run a
        // pending hide listener, making the list invisible and re-enabling the buttons.
        foldersAnimator.removeAllListeners()
        foldersAnimator.cancel()
    }

    fun showFoldersList(ivClose: View, ivMore: View, ivArrow: View, llFolders: View) {
        cancel()
        foldersAnimator = AnimatorSet()
        val animatorList = mutableListOf<Animator>()
        animatorList.add(ObjectAnimator.ofFloat(ivClose, "alpha", 0f))
        animatorList.add(ObjectAnimator.ofFloat(ivMore, "alpha", 0f))
        animatorList.add(ObjectAnimator.ofFloat(llFolders, "alpha", 1f))
        animatorList.add(ObjectAnimator.ofFloat(ivArrow, "rotation", 90f))
        foldersAnimator.duration = ANIMATION_DURATION
        foldersAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The list becomes visible as soon as showing begins, and the buttons stay
                // disabled until a hide finishes.
                llFolders.visibility = View.VISIBLE
                ivClose.isEnabled = false
                ivMore.isEnabled = false
            }
        })
        foldersAnimator.playTogether(animatorList)
        foldersAnimator.start()
    }

    fun hideFoldersList(ivClose: View, ivMore: View, ivArrow: View, llFolders: View) {
        foldersAnimator.removeAllListeners()
        foldersAnimator.cancel()
        foldersAnimator = AnimatorSet()
        val animatorList = mutableListOf<Animator>()
        animatorList.add(ObjectAnimator.ofFloat(ivClose, "alpha", 1f))
        animatorList.add(ObjectAnimator.ofFloat(ivMore, "alpha", 1f))
        animatorList.add(ObjectAnimator.ofFloat(llFolders, "alpha", 0f))
        animatorList.add(ObjectAnimator.ofFloat(ivArrow, "rotation", -90f))
        foldersAnimator.duration = ANIMATION_DURATION
        foldersAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Runs only when a hide completes, so the list stays on screen while it fades out.
                llFolders.visibility = View.INVISIBLE
                ivClose.isEnabled = true
                ivMore.isEnabled = true
            }
        })
        foldersAnimator.playTogether(animatorList)
        foldersAnimator.start()
    }

}
