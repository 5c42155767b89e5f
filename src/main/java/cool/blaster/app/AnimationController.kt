/*
 * Collects property animations on views, drawables and the nested interfaces into one AnimatorSet
 * that plays them together. Builder methods append ObjectAnimators to animators and record touched
 * views in views; start() then configures the set with duration, interpolator and an end listener,
 * and schedules it through postUI. The lists persist across calls until clear() empties them, so a
 * reused instance is cleared before a new batch is queued. startSync() wraps start() so a
 * coroutine suspends until the end listener runs.
 */
package cool.blaster.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat
import cool.blaster.util.disableHardwareAcceleration
import cool.blaster.util.enableHardwareAcceleration
import cool.blaster.util.postUI
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * When isPobistromu is true, each tracked view is passed to enableHardwareAcceleration when the
 * set starts and to disableHardwareAcceleration when it ends.
 */
class AnimationController(val isPobistromu: Boolean = true) {

    private val animatorSet = AnimatorSet()
    private var duration: Long = 0L
    private var delay: Long = 0L
    private var customInterpolator: TimeInterpolator? = null
    /**
     * Distinct views touched by builder methods, used only for the hardware acceleration toggles.
     */
    private val views = arrayListOf<View>()
    /**
     * Views faded to 0 that are set GONE once the set ends; isContainsViews searches this list.
     */
    private val viewsToGoneOnEnd = arrayListOf<View>()
    private val animators = arrayListOf<Animator>()

    fun setDuration(duration: Long): AnimationController {
        this.duration = duration
        return this
    }

    fun setDelay(delay: Long): AnimationController {
        this.delay = delay
        return this
    }

    fun progress(progressAnimation: ProgressAnimation): AnimationController {
        // Uses the Property object rather than a name, so no setter is looked up by name; runs
        // from 0 to 1.
        animators.add(ObjectAnimator.ofFloat(progressAnimation, AnimationProperties.animationProgress, 0f, 1f))
        return this
    }

    fun progressReverse(progressAnimation: ProgressAnimation): AnimationController {
        animators.add(ObjectAnimator.ofFloat(progressAnimation, AnimationProperties.animationProgress, 1f, 0f))
        return this
    }

    fun height(sizeAnimation: SizeAnimation, height: Int): AnimationController {
        // Only the target is given, so the animator reads the current sizeHeight at start; the
        // name resolves to the interface property's generated setter.
        animators.add(ObjectAnimator.ofInt(sizeAnimation, "sizeHeight", height))
        return this
    }

    fun width(sizeAnimation: SizeAnimation, width: Int): AnimationController {
        animators.add(ObjectAnimator.ofInt(sizeAnimation, "sizeWidth", width))
        return this
    }

    fun round(round: RoundAnimation, value: Float): AnimationController {
        animators.add(ObjectAnimator.ofFloat(round, "round", value))
        return this
    }

    fun alpha(drawable: Drawable, alpha: Float): AnimationController {
        // Drawable alpha spans 0..255 and ceil rounds up; for example, 0.5 gives 127.5, then 128.
        animators.add(ObjectAnimator.ofInt(drawable, "alpha", Math.ceil((255 * alpha).toDouble()).toInt()))
        return this
    }

    fun alpha(view: View?, alpha: Float, animateFrom0: Boolean = true): AnimationController {
        if (view != null) {
            // A hidden view being faded in is made visible first; with animateFrom0 it starts at 0
            // so it doesn't jump to full opacity.
            if (alpha > 0 && view.visibility != View.VISIBLE) {
                if (animateFrom0) view.alpha = 0f
                view.visibility = View.VISIBLE
            } else if (alpha == 0f && view.visibility != View.GONE) {
                viewsToGoneOnEnd.add(view)
            }
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "alpha", alpha))
        }
        return this
    }

    /**
     * Explicit from and to, unlike the one-value overload, which starts at the view's current
     * translation.
     */
    fun translationX(view: View?, from: Float, to: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "translationX", from, to))
        }
        return this
    }

    fun translationY(view: View?, from: Float, to: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "translationY", from, to))
        }
        return this
    }

    fun translationX(view: View?, translationX: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "translationX", translationX))
        }
        return this
    }

    fun translationY(view: View?, translationY: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "translationY", translationY))
        }
        return this
    }

    fun translation(view: View?, translationX: Float, translationY: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "translationX", translationX))
            animators.add(ObjectAnimator.ofFloat(view, "translationY", translationY))
        }
        return this
    }

    fun rotation(view: View, rotation: Float): AnimationController {
        addView(view)
        animators.add(ObjectAnimator.ofFloat(view, "rotation", rotation))
        return this
    }

    fun scale(view: View?, scale: Float): AnimationController {
        if (view != null) {
            addView(view)
            animators.add(ObjectAnimator.ofFloat(view, "scaleX", scale))
            animators.add(ObjectAnimator.ofFloat(view, "scaleY", scale))
        }
        return this
    }

    fun scaleX(view: View, scale: Float): AnimationController {
        addView(view)
        animators.add(ObjectAnimator.ofFloat(view, "scaleX", scale))
        return this
    }

    fun scaleY(view: View, scale: Float): AnimationController {
        addView(view)
        animators.add(ObjectAnimator.ofFloat(view, "scaleY", scale))
        return this
    }

    fun setInterpolator(interpolator: TimeInterpolator): AnimationController {
        this.customInterpolator = interpolator
        return this
    }

    fun start(callback: (() -> Unit)? = null): AnimatorSet {
        val animationSet = build(callback)
        if (delay == 0L) {
            // The set isn't started here; postUI runs it later, and the set's own 16 ms startDelay
            // adds to delay, so delay 100 gives about 116 ms.
            postUI({ animationSet.start() })
        } else {
            postUI({ animationSet.start() }, delay)
        }
        return animationSet
    }

    suspend fun startSync() {
        // Resumes only from the callback invoked by the end listener.
        suspendCoroutine<Unit> { cont -> start { cont.resume(Unit) } }
    }

    private fun build(callback: (() -> Unit)?): AnimatorSet {
        // Duration is floored at 16 ms, so the default 0 still gives a 16 ms run.
        animatorSet.duration = Math.max(16, duration)
        animatorSet.startDelay = 16
        if (customInterpolator == null) {
            animatorSet.interpolator = defaultInterpolator
        } else {
            animatorSet.interpolator = customInterpolator
        }
        // Queued views are hidden before the callback runs, so callers already see the final
        // visibility.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                if (isPobistromu) {
                    enableFast()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                for (v in viewsToGoneOnEnd) {
                    v?.visibility = View.GONE
                }
                callback?.invoke()
                if (isPobistromu) {
                    disableFast()
                }
            }
        })
        // All animators share the set's duration and interpolator and begin together.
        animatorSet.playTogether(animators)
        return animatorSet
    }

    /**
     * Returns true only if a given view is queued to become GONE at the end; views that are merely
     * animated don't count.
     */
    fun isContainsViews(vararg views: View): Boolean {
        for (v in viewsToGoneOnEnd) {
            if (v != null && views.contains(v)) {
                return true
            }
        }
        return false
    }

    fun clear() {
        // Listeners are removed before cancel, so the end listener doesn't run: no queued view is
        // hidden and no callback runs.
        animatorSet.removeAllListeners()
        animatorSet.cancel()
        views.clear()
        viewsToGoneOnEnd.clear()
        for (a in animators) {
            a.cancel()
        }
        animators.clear()
        duration = 0
        delay = 0
        customInterpolator = null
    }

    private fun addView(v: View) {
        // Keeps views distinct so each is toggled once even when several animators target it.
        if (views.indexOf(v) == -1) views.add(v)
    }

    private fun enableFast() {
        repeat(views.size) { i -> enableHardwareAcceleration(views[i]) }
    }

    private fun disableFast() {
        repeat(views.size) { i -> disableHardwareAcceleration(views[i]) }
    }

    companion object {
        val bounceInterpolator = BounceInterpolator()
        val defaultInterpolator = AccelerateDecelerateInterpolator()
        /**
         * Cubic Bezier with control points (0.45, 0) and (0.55, 1), giving a symmetric
         * ease-in-out.
         */
        val easeInOutQuad: Interpolator = PathInterpolatorCompat.create(0.45f, 0f, 0.55f, 1f)

        fun newInstance(isPobistromu: Boolean = true) = AnimationController(isPobistromu)
    }

    /**
     * height() and width() animate these properties by name, so the names must stay sizeHeight and
     * sizeWidth.
     */
    interface SizeAnimation {
        var sizeWidth: Int
        var sizeHeight: Int
    }

    interface RoundAnimation {
        var round: Float
    }

    interface MarginAnimation {
        val marginLeft: Int
        val marginRight: Int
        val marginTop: Int
        val marginBottom: Int

        fun setMargin(l: Int, t: Int, r: Int, b: Int)
    }

    interface ProgressAnimation {
        var animationProgress: Float
    }
}
