/*
 * Hosts the editor panel where each sticker's on-screen time span is set against the video, with a
 * range bar, a play/pause toggle, a close button and a done button. When the layer shows, it
 * snapshots every sticker's time range by id. Range-bar edits go to the host through Callback for
 * the sticker chosen by setRange. Close replays the snapshot through onStickerDurationChanged,
 * while done keeps the edits. The host drives playback, and togglePlayState keeps the icon and the
 * sticker dimming in step with it.
 */
package cool.blaster.ui.editor.layer

import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.api.data.Slideshow
import cool.blaster.app.AnimationController
import cool.blaster.app.Layer
import cool.blaster.sticker.PinToTimeElement
import cool.blaster.ui.editor.widget.VideoRangeBar
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.IconView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.logd
import cool.blaster.util.setShadow
import kotlin.ranges.LongRange

/**
 * The layer is both the panel and the VideoRangeBar's callback, so bar events arrive in
 * onCurrentPosition, onRangeChangedFinal, isPlaying and toggleVideoState.
 */
class PinToTimeLayer(layout: FrameLayout?, private val callback: Callback) : Layer(layout),
    VideoRangeBar.Callback {

    /**
     * Whether playback should resume: onMovingSticker restarts the player after a drag only when
     * this is set, and onHidden sets it back to true.
     */
    private var isNeedPlaying = false
    /**
     * Mirrors the player state given to togglePlayState or set by the play icon; the range bar
     * reads it through isPlaying.
     */
    private var playing: Boolean = false
    /**
     * Time ranges recorded in onShowing, keyed by sticker id; put overwrites an earlier entry for
     * the same id.
     */
    private val timingsBeforeChanges = LongSparseArray<LongRange>()
    /**
     * The sticker whose range the bar edits; -1 means none, and it is reset to -1 by done and
     * close.
     */
    private var currentStickerId: Long = -1L

    fun isNeedPlaying() = isNeedPlaying

    fun setNeedPlaying(needPlaying: Boolean) {
        isNeedPlaying = needPlaying
    }

    /**
     * Property initializers run in declaration order before the init block below, so this bar and
     * playIcon already exist when initBottomControls adds them.
     */
    private val videoRangeBar: VideoRangeBar = VideoRangeBar(context).apply {
        setCallback(this@PinToTimeLayer)
    }
    private val playIcon: IconView = IconView(context).apply {
        setImageResource(R.drawable.ic_camera_editor_duration_preview)
        // Flips the play flags and the icon itself and asks the host to pause or play.
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (playing) {
                    playing = false
                    isNeedPlaying = false
                    callback.onPausePlayer()
                    (view as IconView).setImageResource(R.drawable.ic_camera_editor_duration_preview)
                } else {
                    playing = true
                    isNeedPlaying = true
                    (view as IconView).setImageResource(R.drawable.ic_camera_editor_duration_preview_pause)
                    callback.onPlayPlayer()
                }
                videoRangeBar.invalidate()
            }
        })
    }

    fun setVideoUri(videoUri: Uri?) {
        videoRangeBar.setVideoUri(videoUri)
    }

    fun setSlideshow(slideshow: Slideshow, gifsList: List<String>) {
        videoRangeBar.setSlideshow(slideshow, gifsList)
    }

    /**
     * Pauses while a sticker is dragged during playback, and restarts it on release when resuming
     * is wanted.
     */
    fun onMovingSticker(moving: Boolean) {
        if (moving && playing) {
            callback.onPausePlayer()
        } else if (!moving && isNeedPlaying) {
            callback.onPlayPlayer()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The panel starts hidden until the host shows it.
        hide()
    }

    override fun onShowing() {
        super.onShowing()
        val stickers = callback.getStickers()
        if (stickers != null) {
            logd(msg = "onShowing. Stickers count: ${stickers.size}")
            // Every sticker present at showing time gets a snapshot entry, which cancelChanges
            // later restores.
            for (i in 0 until stickers.size) {
                val sticker = stickers[i]
                timingsBeforeChanges.put(sticker.id, sticker.getRangeTime())
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        isNeedPlaying = true
    }

    fun setVideoDuration(duration: Long) {
        // Sets the bar's limits and its selection to the whole video, with the cursor at 0.
        videoRangeBar.setRange(0, duration)
        videoRangeBar.setValue(0, duration)
        videoRangeBar.setCurrentValue(0)
    }

    init {
        initBottomControls()
    }

    private fun initBottomControls() {
        val bottomForegroundLinearLayout = LinearLayout(context)
        // The 45 dp top padding leaves room for the gradient above the controls.
        bottomForegroundLinearLayout.setPadding(0, bottomForegroundLinearLayout.dp(45), 0, 0)
        bottomForegroundLinearLayout.setBackgroundResource(R.drawable.black_gradient)
        bottomForegroundLinearLayout.vertical()

        val margin = dp(20)
        val flContainer = FrameLayout(context)
        flContainer.addView(videoRangeBar, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, margin, 0, margin, 0))

        val cellWidth = dp(42)
        val leftMargin = dp(12)
        // The play icon sits in the same frame as the range bar, aligned to the end, so it
        // overlays the bar's end.
        flContainer.addView(playIcon, FrameLayout.LayoutParams(
                cellWidth, cellWidth, Gravity.END, 0, 0, leftMargin, 0))

        bottomForegroundLinearLayout.addView(flContainer, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        initControls(bottomForegroundLinearLayout)

        addView(bottomForegroundLinearLayout, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun cancelChanges() {
        val stickers = callback.getStickers()
        if (stickers != null) {
            for (i in 0 until stickers.size) {
                // A sticker with no snapshot entry (for example one added after the layer was
                // shown) gets (-1, -1).
                val range = timingsBeforeChanges.get(stickers[i].id, LongRange(-1, -1))
                callback.onStickerDurationChanged(stickers[i].id, range.first, range.last)
            }
        }
        // Clearing the selection here means later range-bar edits target id -1 until setRange
        // picks a sticker again.
        currentStickerId = -1L
    }

    private fun initControls(bottomForegroundLinearLayout: LinearLayout) {
        // Controls
        val frameLayout1 = FrameLayout(context)
        val cellWidth = dp(56)
        val dpMargin = dp(6)

        // Close button
        val closeButton = IconView(context)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The changes are undone before the host is asked to hide the panel.
                cancelChanges()
                callback.onHidePinToTimeLayer()
            }
        })
        closeButton.setImageResource(R.drawable.ic_camera_close)
        frameLayout1.addView(closeButton, FrameLayout.LayoutParams(cellWidth, cellWidth))

        // Title text
        val stickerDurationTextView = TextView(context)
        stickerDurationTextView.setText(R.string.preview_sticker_duration)
        stickerDurationTextView.gravity = Gravity.CENTER
        stickerDurationTextView.textSize = 16f
        stickerDurationTextView.setTextColor(stickerDurationTextView.getColor(R.color.white))
        stickerDurationTextView.setSingleLine()
        stickerDurationTextView.maxLines = 1
        stickerDurationTextView.setLines(1)
        stickerDurationTextView.ellipsize = TextUtils.TruncateAt.END
        // Custom fonts are skipped in the layout editor's preview, where the font resource may not
        // load.
        if (!stickerDurationTextView.isInEditMode) {
            stickerDurationTextView.typeface =
                ResourcesCompat.getFont(stickerDurationTextView.context, R.font.roboto_regular)
        }
        stickerDurationTextView.setShadow(1f, 0f,
                stickerDurationTextView.dpF(1f), getColor(R.color.black30))
        // Side margins equal to a button width plus spacing keep the centred title clear of the
        // close and done buttons.
        frameLayout1.addView(stickerDurationTextView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER, cellWidth + dpMargin, 0, cellWidth + dpMargin, 0))

        // Done button
        val doneButton = IconView(context)
        doneButton.setImageResource(R.drawable.ic_camera_editor_text_done)
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Done keeps the edited ranges, unlike close, and only clears the selection.
                currentStickerId = -1L
                callback.onHidePinToTimeLayer()
            }
        })
        frameLayout1.addView(doneButton, FrameLayout.LayoutParams(
                cellWidth, cellWidth, Gravity.END, 0, 0, dpMargin, dp(1)))
        val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cellWidth, 0, dp(8), 0, dp(4))
        bottomForegroundLinearLayout.addView(frameLayout1, lp)
    }

    override fun onCurrentPosition(currentPosition: Long) {
        callback.onTimeCurrentChange(currentPosition)
    }

    override fun onRangeChangedFinal(start: Long, to: Long, currentValue: Long) {
        logd(msg = "onRangeChangedFinal. Start: $start; To: $to")
        // With no sticker selected this reports id -1, so the host receives the range for id -1.
        callback.onStickerDurationChanged(currentStickerId, start, to)
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Only asks the host to switch state; the icon and flags change when the host calls
     * togglePlayState.
     */
    override fun toggleVideoState(playing: Boolean) {
        if (playing) {
            callback.onPausePlayer()
        } else {
            callback.onPlayPlayer()
        }
    }

    fun setCurrentPosition(msec: Long) {
        videoRangeBar.setCurrentValue(msec)
    }

    /**
     * Selects the sticker, highlights it, and loads its values into the bar; -1 in either value
     * resets the bar instead.
     */
    fun setRange(stickerId: Long, from: Long, duration: Long) {
        logd(msg = "setRange from: $from; to: $duration")
        currentStickerId = stickerId
        updateAlpha(stickerId)
        if (from != -1L && duration != -1L) {
            videoRangeBar.setValue(from, duration)
        } else {
            videoRangeBar.reset()
        }
    }

    /**
     * While playing every sticker is shown fully opaque (updateAlpha(-1)); on pause the selected
     * sticker is highlighted again.
     */
    fun togglePlayState(playing: Boolean) {
        this.playing = playing
        if (playing) {
            playIcon.setImageResource(R.drawable.ic_camera_editor_duration_preview_pause)
            updateAlpha(-1)
        } else {
            playIcon.setImageResource(R.drawable.ic_camera_editor_duration_preview)
            updateAlpha(currentStickerId)
        }
        videoRangeBar.invalidate()
    }

    /**
     * With id -1 every sticker goes to alpha 1; otherwise the chosen one goes to 1 and all others
     * to 0.4. Views that are not visible or already at the target are set directly; the rest fade
     * over 120 ms in one animation.
     */
    private fun updateAlpha(stickerId: Long) {
        val stickers = callback.getStickers()
        if (stickers == null || stickers.isEmpty()) {
            return
        }
        var animationController = AnimationController.newInstance(false)
        for (i in 0 until stickers.size) {
            val sticker = stickers[i]
            if (stickerId != -1L && stickerId != sticker.id) {
                if (sticker.contentView.visibility != View.VISIBLE || sticker.contentView.getAlpha() == 0.4f) {
                    sticker.contentView.setAlpha(0.4f)
                } else {
                    animationController.alpha(sticker.contentView, 0.4f, false)
                }
            } else {
                if (sticker.contentView.visibility != View.VISIBLE || sticker.contentView.getAlpha() == 1f) {
                    sticker.contentView.setAlpha(1f)
                } else {
                    animationController.alpha(sticker.contentView, 1f, false)
                }
            }
        }
        animationController.setDuration(120).start(null)
    }

    interface Callback {
        fun onStickerDurationChanged(id: Long, start: Long, end: Long)
        fun onTimeCurrentChange(currentPosition: Long)
        fun onPausePlayer()
        fun onPlayPlayer()
        fun onHidePinToTimeLayer()
        /**
         * May return null; the callers skip their work when it does.
         */
        fun getStickers(): List<PinToTimeElement>?
    }
}
