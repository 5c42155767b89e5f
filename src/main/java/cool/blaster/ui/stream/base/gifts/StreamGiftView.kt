package cool.blaster.ui.stream.base.gifts

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isInvisible
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.app.AnimationController
import cool.blaster.app.R
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.preload.PreloadManager
import cool.blaster.ui.stream.base.gifts.players.GiftConstellationPlayer
import cool.blaster.ui.stream.base.gifts.players.GiftFadeScaleAnimationPlayer
import cool.blaster.ui.stream.base.gifts.players.GiftRainPlayer
import cool.blaster.ui.stream.base.gifts.players.GiftScalePlayer
import cool.blaster.ui.stream.base.gifts.players.GiftVideoTranslucentPlayer
import cool.blaster.ui.stream.base.gifts.players.base.GiftPlayer
import cool.blaster.util.inflate
import cool.player.ExoPlayerHelper
import cool.player.gl_filters.EPlayerTranslucentView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Plays stream gifts from a queue one combo step at a time. Each step uses the first player in
 * players that accepts the gift, and a StreamNewGiftInfoView slides in when a gift starts and out
 * when it ends.
 */
class StreamGiftView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * New entries are inserted at index 0 and the loop always plays last(), so the oldest entry
     * sits at the end and is the one on screen; a combo replaces an entry in place.
     */
    private val newGiftQueue: MutableList<StreamNewGiftInfo> = mutableListOf()
    private var queueJob: Job? = null

    /**
     * Counts how many steps of the last entry's count have been started; the setter refreshes the
     * pending text on every change.
     */
    private var currentGiftComboShowed: Int = 0
        set(value) {
            field = value
            onPendingGiftsCountUpdate()
        }

    /**
     * Steps still to play across the whole queue, e.g. counts 3 and 5 with 2 steps of the last
     * already shown gives 8 - 2 = 6.
     */
    private val pendingGiftsCount: Int
        get() {
            return newGiftQueue.sumOf { it.count } - currentGiftComboShowed
        }

    private var skippedGiftsCount: Int = 0
        set(value) {
            field = value
            onSkippedGiftsCountUpdate()
        }

    /**
     * Stays empty until the block posted in init runs; find returns the first match, so list order
     * decides which player takes a gift.
     */
    private var players = listOf<GiftPlayer>()
    private var playerTranslucentView: EPlayerTranslucentView? = null

    var onGiftChanged: ((StreamNewGiftInfo) -> Unit)? = null
    var onShowGift: ((StreamNewGiftInfo) -> Unit)? = null
    var onHideGift: (() -> Unit)? = null

    init {
        inflate(cool.blaster.R.layout.layout_stream_gift, true)

        // Both counter views start GONE, but the update methods below still rewrite their text.
        val pendingGiftsCountText = findViewById<TextView>(R.id.pendingGiftsCountText)
        pendingGiftsCountText.visibility = View.GONE

        val skippedGiftsCountText = findViewById<TextView>(R.id.skippedGiftsCountText)
        skippedGiftsCountText.visibility = View.GONE

        // Posted, so the translucent video view and all players are built only after init, when
        // the message queue runs this block.
        post {
            playerTranslucentView = EPlayerTranslucentView(context).apply {
                setSimpleExoPlayer(ExoPlayerHelper.createGiftPlayer(context))
            }
            addView(
                playerTranslucentView, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            )

            players = listOf(
                GiftVideoTranslucentPlayer(playerTranslucentView!!),
                GiftScalePlayer(findViewById(R.id.draweeView)),
                GiftRainPlayer(findViewById(R.id.draweeView), 20),
                GiftConstellationPlayer(findViewById(R.id.draweeView)),
                GiftFadeScaleAnimationPlayer(findViewById(R.id.draweeView)),
            )
        }
    }


    fun clear() {
        // The hide animation runs only while the loop is active, since otherwise no gift info is
        // on screen.
        if (queueJob?.isActive == true)
            onHideGift()
        // Cancelling stops the loop at its next suspension point; resetting the two counters
        // afterwards refreshes both texts through their setters.
        queueJob?.cancel()
        newGiftQueue.clear()
        players.forEach {
            if (it.currentState == GiftPlayer.State.PLAY)
                it.stop()
        }
        currentGiftComboShowed = 0
        skippedGiftsCount = 0
    }

    /**
     * An entry counts as the same combo when user id and gift id match and its lastGiftTime is
     * within comboWindowDuration of now, e.g. a 3000 ms window matches an entry 2500 ms old but
     * not one 3500 ms old.
     */
    fun addToQueue(giftInfo: StreamNewGiftInfo, comboWindowDuration: Long) {
        var queuedGiftIndex: Int = -1

        for ((index, g) in newGiftQueue.withIndex()) {
            if (
                g.gift.user.id == giftInfo.gift.user.id &&
                g.gift.id == giftInfo.gift.id &&
                System.currentTimeMillis() - g.lastGiftTime <= comboWindowDuration
            ) {
                queuedGiftIndex = index
                break
            }
        }

        if (queuedGiftIndex != -1) {
            // The newer info replaces the entry, so its count becomes the new target the loop
            // plays up to.
            newGiftQueue[queuedGiftIndex] = giftInfo
            // Only the last entry is on screen, so only a combo on it updates the visible combo
            // count.
            if (queuedGiftIndex == newGiftQueue.lastIndex)
                onComboGift(giftInfo)
        } else {
            newGiftQueue.add(0, giftInfo)
            // Only a new entry starts the loop; a combo just extends an entry that is already
            // queued.
            runQueueIfNeeded()
        }

        // Video gifts are preloaded in the background so that getPlayUrl in the loop can resolve
        // them when their turn comes.
        giftInfo.gift.media?.let {
            if (it.type == StreamGiftData.Media.Type.VIDEO_MP4) {
                GlobalScope.launch {
                    PreloadManager.addPreloadTask(it.url)
                }
            }
        }
        onPendingGiftsCountUpdate()
    }

    private fun runQueueIfNeeded() {
        if (queueJob?.isActive == true)
            return

        // The job has its own parent Job and is not tied to the view's lifecycle; only clear()
        // cancels it. Main.immediate keeps queue and view access on the main thread.
        queueJob = CoroutineScope(Dispatchers.Main.immediate + Job()).launch {
            if (newGiftQueue.isEmpty())
                return@launch

            currentGiftComboShowed = 0
            while (true) {
                // An entry is done once the shown steps reach its count. Dropping it resets the
                // step counter for the next entry, and the loop ends when the queue is empty.
                if (newGiftQueue.isEmpty() || newGiftQueue.last().count <= currentGiftComboShowed) {
                    newGiftQueue.removeLastOrNull()
                    currentGiftComboShowed = 0
                    onPendingGiftsCountUpdate()
                    if (newGiftQueue.isEmpty())
                        return@launch
                } else {
                    ++currentGiftComboShowed
                    // This is a var because a video gift is replaced by a copy carrying the
                    // resolved play URL; the queued entry keeps its original URL.
                    var gift = newGiftQueue.last()

                    gift.gift.media?.let { media ->
                        if (media.type == StreamGiftData.Media.Type.VIDEO_MP4) {
                            gift = gift.copy(
                                gift = gift.gift.copy(
                                    media = gift.gift.media?.copy(
                                        url =  withContext(Dispatchers.IO) {
                                            PreloadManager.getPlayUrl(Uri.parse(media.url)).toString()
                                        }
                                    )
                                )
                            )
                        }
                    }

                    val player = players.find { it.isForGift(gift.gift) }
                    if (player != null) {
                        // Speed starts rising at 10 pending, e.g. 25 gives 1.5 and 60 gives 2.2,
                        // which prepare caps at 2.
                        val playbackSpeed = if (pendingGiftsCount >= 10)
                            pendingGiftsCount / 50f + 1f
                        else
                            1f

                        player.prepare(gift.gift, min(2f, playbackSpeed))
                        val duration = player.getDuration()

                        // The uncapped speed exceeds 2 only when more than 50 gifts are pending.
                        // Then every step after a combo's first is counted as skipped instead of
                        // played, and the loop moves on with no delay.
                        if ((currentGiftComboShowed > 1) && (playbackSpeed > 2f)) {
                            ++skippedGiftsCount
                        } else {
                            // The info view slides in only on a combo's first step; later steps
                            // reuse it.
                            if (currentGiftComboShowed == 1)
                                onShowGift(gift)
                            player.play()
                            // The slide-out takes 300 ms, so it starts 300 ms before the gift
                            // ends, and only on the last step of the current entry. A duration
                            // under 300 ms makes this delay return at once.
                            delay(duration - 300)
                            if (newGiftQueue.last().count == currentGiftComboShowed)
                                onHideGift()
                            delay(300)
                            player.stop()
                        }
                    } else {
                        // No player accepts this gift, so the whole entry is dropped.
                        newGiftQueue.removeLastOrNull()
                        currentGiftComboShowed = 0
                        onPendingGiftsCountUpdate()
                        if (newGiftQueue.isEmpty())
                            return@launch
                    }
                }
            }
        }
    }

    private fun onShowGift(gift: StreamNewGiftInfo) {
        onShowGift?.invoke(gift)

        // Cancelling drops a slide-out still in flight, so its end action cannot hide the view
        // after this show. The view then starts one width to the right and slides to 0.
        findViewById<StreamNewGiftInfoView>(R.id.giftInfoView).apply {
            animate().cancel()
            bind(gift)
            toggleAnimation(true)
            translationX = measuredWidth.toFloat()
            visibility = VISIBLE
            animate()
                .setInterpolator(AnimationController.easeInOutQuad)
                .setDuration(300)
                .translationX(0F)
                .start()
        }
    }

    private fun onComboGift(gift: StreamNewGiftInfo) {
        onGiftChanged?.invoke(gift)
        // comboCountChange receives the entry's updated total count.
        findViewById<StreamNewGiftInfoView>(R.id.giftInfoView).comboCountChange(gift.count)
    }

    private fun onHideGift() {
        onHideGift?.invoke()

        findViewById<StreamNewGiftInfoView>(R.id.giftInfoView).apply {

            if (this == null)
                return

            // Slides out to the left by its own width; the end action stops its animation and
            // makes it invisible, which keeps its layout space.
            animate()
                .setInterpolator(AnimationController.easeInOutQuad)
                .setDuration(300)
                .translationX(-measuredWidth.toFloat())
                .withEndAction {
                    this?.toggleAnimation(false)
                    this?.isInvisible = true
                }
                .start()
        }
    }

    private fun onPendingGiftsCountUpdate() {
        findViewById<TextView>(R.id.pendingGiftsCountText).text =
            "Pending gifts count: ${pendingGiftsCount}"
    }

    private fun onSkippedGiftsCountUpdate() {
        findViewById<TextView>(R.id.skippedGiftsCountText).text =
            "Skipped gifts count: ${skippedGiftsCount}"
    }

    /**
     * Pause and resume only toggle the info view's animation; the queue loop and the players keep
     * running.
     */
    fun pause() {
        findViewById<StreamNewGiftInfoView>(R.id.giftInfoView)?.toggleAnimation(false)
    }

    fun resume() {
        findViewById<StreamNewGiftInfoView>(R.id.giftInfoView)?.toggleAnimation(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Forwards window attach and detach to the translucent video view, so its rendering
        // follows the window.
        playerTranslucentView?.onResume()
    }

    override fun onDetachedFromWindow() {
        playerTranslucentView?.onPause()
        super.onDetachedFromWindow()
    }
}
