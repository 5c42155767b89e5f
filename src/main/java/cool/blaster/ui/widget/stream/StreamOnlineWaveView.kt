/*
 * Shows the live-wave animated vector drawable, tinted white, and loops it while the view is
 * visible to the user. Visibility changes call toggleAnimationState, which attaches or detaches
 * the repeater callback and queues start or stop through UIJobScheduler. The repeater restarts
 * each finished run only while isPlaying is still true, so that flag is shared by the toggle and
 * the callback.
 */
package cool.blaster.ui.widget.stream

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

import cool.blaster.R
import cool.blaster.util.UIJobScheduler
import cool.blaster.util.doOnVisibleForUserChanged

class StreamOnlineWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * The !! throws during construction if the animated vector resource cannot be loaded.
     */
    private val waveAnimationDrawable =
        AnimatedVectorDrawableCompat.create(context, R.drawable.ic_live_wave_animation)!!

    private var isPlaying = false

    // Restarts the animation after each run while it is still playing
    private val repeater = object : Animatable2Compat.AnimationCallback() {

        override fun onAnimationEnd(drawable: Drawable?) {

            // Posting defers the restart until the end callback has returned, rather than
            // restarting from inside it.
            post {

                // A stop may have been requested while this run was finishing, so the flag is
                // checked again before restarting.
                if (this@StreamOnlineWaveView.isPlaying) {

                    waveAnimationDrawable.start()

                }

            }

        }

    }

    init {

        setImageDrawable(waveAnimationDrawable)

        imageTintList = ColorStateList.valueOf(Color.WHITE)

        doOnVisibleForUserChanged {

            toggleAnimationState(it)

        }

    }

    fun toggleAnimationState(isPlaying: Boolean) {

        // Asking for the state already held does nothing, and so does any call while the view is
        // disabled, which leaves isPlaying unchanged.
        if (this.isPlaying != isPlaying && isEnabled) {

            if (isPlaying) {

                // Registered before the start is queued, so the end of the first run is already
                // observed.
                waveAnimationDrawable.registerAnimationCallback(repeater)

                UIJobScheduler.submitJob {

                    waveAnimationDrawable.start()

                }

            } else {

                // Detached first so that any end event caused by the queued stop cannot schedule
                // another loop.
                waveAnimationDrawable.unregisterAnimationCallback(repeater)

                UIJobScheduler.submitJob {

                    waveAnimationDrawable.stop()

                }

            }

            // The flag changes at once, even though the start or stop itself runs later through
            // the scheduler.
            this.isPlaying = isPlaying

        }

    }

}
