package cool.blaster.ui.stream.base.gifts

import com.facebook.fresco.animation.backend.AnimationBackend
import com.facebook.fresco.animation.backend.AnimationBackendDelegate
import kotlin.math.roundToInt

class WebPSpeedFactorBackendDelegate<T : AnimationBackend?>(
    backend: T,
    val speedFactor: Float
) : AnimationBackendDelegate<T>(backend) {

    // Scales every frame duration so the animation plays speedFactor times faster
    override fun getFrameDurationMs(index: Int): Int {
        // Example: a 100 ms frame with speedFactor 2 lasts 50 ms; 0.5 gives 200 ms.
        return (super.getFrameDurationMs(index) / speedFactor).roundToInt()
    }
}
