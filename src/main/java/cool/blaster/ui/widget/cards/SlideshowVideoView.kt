/*
 * A rounded card that previews a slideshow template taken from CreateCardController.slideshows. A
 * strip pinned to the bottom shows the template's title and its allowed photo range, and the card
 * body loops the template's example video. bindInfo has to be called to load a template, and play
 * starts playback only while the app is on screen. onResume and onPause check a private flag, so
 * repeated calls of the same kind reach the superclass only once, and a pause also stops the
 * video.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.api.data.FilesData
import cool.blaster.api.data.VideoData
import cool.blaster.app.CreateCardController
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.CardEventProvider
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.isAppOnScreen
import cool.blaster.util.radius

class SlideshowVideoView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, i: Int = 0)
    : CardMediaView(context, set, i) {

    override var showedAt = "camera"
    override var currentState: CardEventProvider.Type = CardEventProvider.Type.RESUME

    val nameView = AppCompatTextView(context).apply {
        textSize = 19f
        setTextColor(getColor(R.color.white))
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        gravity = Gravity.CENTER
    }
    val maxPhotosCount = AppCompatTextView(context).apply {
        textSize = 13f
        setTextColor(getColor(R.color.white))
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        gravity = Gravity.CENTER
    }

    /**
     * The strip is full width, wraps its content and is pinned to the bottom, so the background
     * covers only the two texts plus 38dp above and 19dp below them.
     */
    init {
        addView(LinearLayout(context).apply {
            vertical()
            setPadding(0, dp(38), 0, dp(19))
            setBackgroundResource(R.drawable.black_gradient60_bottom)

            addView(nameView, LinearLayout.LayoutParams(-1, -2))
            addView(maxPhotosCount, LinearLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        radius(dpF(10))
    }

    private var resumed = false

    override val isResumed get() = resumed

    /**
     * The index i selects an entry in CreateCardController.slideshows, and the default 0 picks the
     * first entry.
     */
    fun bindInfo(i: Int = 0) {
        val slideshow = CreateCardController.slideshows[i]

        nameView.text = slideshow.title
        maxPhotosCount.text = getString(R.string.gallery_photos_count_to_pick, slideshow.minImages, slideshow.maxImages)

        // clear() runs before setVideo, so the reset it performs happens ahead of loading the new
        // example video and not after it.
        clear()

        val filesData = FilesData(mp4 = slideshow.exampleUrl)
        // The single preview image serves every image size, and the video is set to repeat.
        setVideo(VideoData(
            0L,
            0f,
            true,
            width = slideshow.width,
            height = slideshow.height,
            firstFrame130 = slideshow.preview,
            firstFrame160 = slideshow.preview,
            firstFrame320 = slideshow.preview,
            firstFrame800 = slideshow.preview,
            avgColor = slideshow.avgColor,
            files = filesData
        ), 0L, isRepeat = true)
    }

    /**
     * When isAppOnScreen() is false nothing starts, and the card stays paused until play is called
     * again.
     */
    override fun play() {
        if (isAppOnScreen()) {
            togglePlay(true)
        }
    }

    /**
     * Lifecycle callbacks/events
     */

    override fun onResume(from: String) {
        // Repeated resume calls are ignored until onPause clears the flag, so super.onResume never
        // runs twice in a row.
        if (resumed) return
        super.onResume(from)
        resumed = true
    }

    override fun onPause(from: String) {
        // This mirrors onResume: only a resumed view is paused, and pause() runs after the
        // superclass call so the video stops as well.
        if (!resumed) return
        super.onPause(from)
        resumed = false
        pause()
    }
}
