/*
 * Extends the library's OpenGlView so that, after start, the view's thread (if there is one) runs
 * at the highest thread priority.
 */
package cool.blaster.ui.stream.casting

import android.content.Context
import android.util.AttributeSet

import com.pedro.rtplibrary.view.OpenGlView

class BetterOpenGlView(
        context: Context,
        attrs: AttributeSet? = null
) : OpenGlView(context, attrs) {

    override fun start() {
        super.start()
        thread?.priority = Thread.MAX_PRIORITY
    }
}
