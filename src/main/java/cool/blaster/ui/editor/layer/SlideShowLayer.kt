/*
 * Displays a slideshow's GIFs one at a time in an image view placed over the slideshow's frame
 * box, stepping through them by playback position. At construction the GIF list is repeated as
 * many times as the slideshow requests, giving a time-ordered sequence. Once the view has been
 * measured, initImage scales and positions it. setCurrentPosition then maps milliseconds to an
 * index in that sequence and swaps the image only when the index changes.
 */
package cool.blaster.ui.editor.layer

import android.view.ViewGroup
import cool.blaster.api.data.Slideshow
import cool.blaster.app.Layer
import cool.blaster.ui.editor.widget.FixFrescoView
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.runOnDraw
import java.util.Collections

class SlideShowLayer(layout: FrameLayout?, private val slideshow: Slideshow?, gifList: ArrayList<String>?) : Layer(layout) {

    /**
     * Created on first use; initImage is deferred to draw time so the layer's measured size is
     * known.
     */
    private val frescoView by lazy(LazyThreadSafetyMode.NONE) {
        FixFrescoView(context).apply {
            runOnDraw { initImage() }
        }
    }
    private var currentImageIndex: Int = -1
    private var singleFrameDuration: Float = 0f
    private val repeatedGifs: List<String>

    init {
        // Without a slideshow or a GIF list, the view is never added and the sequence stays empty.
        if (slideshow == null || gifList == null) {
            repeatedGifs = Collections.emptyList()
        } else {
            // Converted to milliseconds so it can be divided into setCurrentPosition's msec.
            singleFrameDuration = slideshow.frameDuration * 1000f
            addView(frescoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            repeatedGifs = ArrayList()
            val repeatCount: Int = slideshow.getRepeatCount(gifList.size)
            (0 until repeatCount).forEach { _ ->
                repeatedGifs.addAll(gifList)
            }
        }


    }

    @Suppress("ComplexMethod")
    private fun initImage() {
        if (slideshow == null) {
            return
        }
        // The larger ratio scales the slideshow to cover the layer, and the same factor serves
        // both axes. E.g. layer 1080×1920, slideshow 540×960: scale 2, so the centring offset is 0
        // and x is frameBox.x × 2.
        val scaleX: Float = Math.max(measuredWidth.toFloat() / slideshow.width,
                measuredHeight.toFloat() / slideshow.height)
        val x: Float = (measuredWidth - slideshow.width * scaleX) / 2f + slideshow.frameBox.x * scaleX
        val y: Float = (measuredHeight - slideshow.height * scaleX) / 2f + slideshow.frameBox.y * scaleX
        frescoView.translationX = x
        frescoView.translationY = y
        frescoView.layoutParams.width = (slideshow.frameBox.width * scaleX).toInt()
        frescoView.layoutParams.height = (slideshow.frameBox.height * scaleX).toInt()
        frescoView.requestLayout()
    }

    fun setCurrentPosition(msec: Long) {
        if (slideshow == null) {
            return
        }
        // The +36 ms switches frames slightly early. E.g. with 500 ms frames, 700 ms gives 1 and
        // 964 ms gives 2, clamped to the last index.
        val gifIndex: Int = Math.min(repeatedGifs.size - 1, Math.max(0, ((msec + 36) / singleFrameDuration).toInt()))
        // An empty sequence clamps to -1, so this check stops any image load; an unchanged index
        // skips reloading.
        if (currentImageIndex != gifIndex && !repeatedGifs.isEmpty()) {
            currentImageIndex = if (gifIndex < repeatedGifs.size) gifIndex else 0
            frescoView.setImage(repeatedGifs[currentImageIndex])
        }
    }
}
