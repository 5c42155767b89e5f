package cool.blaster.ui.camera

import cool.blaster.app.R
import cool.blaster.ui.widget.ImageView

class MultiVideoMinDurationRunnable(private val fragment: CreateCardFragment) : Runnable {
    override fun run() {
        // Only tab 1 gets the fade-in; every other tab does nothing.
        if (fragment.currentTabPosition == CreateCardFragment.TAB_MULTI_VIDEO) {
            fragment.apply {
                // Fade the done button in after a short delay
                requireView().findViewById<ImageView>(R.id.doneBtn).postDelayed(object : Runnable {
                    override fun run() {
                        // The view is looked up again after the 350 ms delay; if the fragment's
                        // view is gone by then, nothing is done.
                        val doneBtn = view?.findViewById<ImageView>(R.id.doneBtn) ?: return
                        animationController.clear()

                        animationController.alpha(
                            doneBtn, 1F
                        ).start()
                    }
                }, CreateCardFragment.DONE_BTN_ANIMATION_DELAY)
            }
        }
    }
}
