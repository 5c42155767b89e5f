/*
 * Wraps ProgressAnimation.animationProgress as an android.util.Property so ObjectAnimator can set
 * it directly instead of finding a setter by name. FloatProperty forwards set to the abstract
 * setValue, which each object implements alongside get.
 */
package cool.blaster.app

import android.util.Property

object AnimationProperties {
    abstract class FloatProperty<T>(name: String) : Property<T, Float>(Float::class.java, name) {
        abstract fun setValue(`object`: T, value: Float)

        override operator fun set(`object`: T, value: Float) {
            setValue(`object`, value)
        }
    }

    val animationProgress: Property<AnimationController.ProgressAnimation, Float> = object : FloatProperty<AnimationController.ProgressAnimation>("progressAnimation") {
        override fun setValue(`object`: AnimationController.ProgressAnimation, value: Float) {
            `object`.animationProgress = value
        }

        override operator fun get(`object`: AnimationController.ProgressAnimation): Float {
            return `object`.animationProgress
        }
    }
}
