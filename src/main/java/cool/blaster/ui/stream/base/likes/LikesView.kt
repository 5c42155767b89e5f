/*
 * Animates emojis rising from the bottom centre to the top of the view along randomized cubic
 * Bézier curves while fading, scaling and rotating. addEmoji precomputes every frame into an
 * EmojiAnimationData and stores it in the active map or, when that is full, the queue. A
 * HandlerThread runs renderRunnable every TICK ms to advance ticks, drop finished entries and
 * refill from the queue, then requests a redraw.
 */
package cool.blaster.ui.stream.base.likes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.math.MathUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round
import kotlin.random.Random
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val MAX_EMOJI_COUNT = 10000
    
private const val START_ALPHA = 255
private const val END_ALPHA = 0
    
private const val START_FIRST_SCALE = .0f
private const val START_SECOND_SCALE = 1f
private const val END_SECOND_SCALE = .2f
    
private const val START_ALPHA_PROGRESS = .3f
private const val END_SECOND_SCALE_PROGRESS = 1f
private const val START_SECOND_SCALE_PROGRESS = .055f
private const val END_ALPHA_PROGRESS = .7f
private const val END_FIRST_SCALE_PROGRESS = .055f
    
private val START_ROTATION = -35f
private val END_ROTATION = 35f

private const val TICK = 16L

class LikesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Active animations keyed by id; concurrent because the render thread and a coroutine change
     * it while onDraw iterates it.
     */
    private val emojiData = ConcurrentHashMap<String, EmojiAnimationData>()
    private val likesQueue = LikesQueue(1000)

    /**
     * Active animations are capped at 10,000; beyond that, new ones go to the queue of up to 1000.
     */
    private val canAddEmoji get() = emojiData.size < 10_000

    private val interpolator = LinearInterpolator()

    private var renderThread = HandlerThread("likes").apply { start() }

    private var isTicking = false

    private var checkQueueJob: Job = Job()

    private var renderHandler = Handler(renderThread.looper)

    @OptIn(DelicateCoroutinesApi::class)
    private val renderRunnable: Runnable = object : Runnable {
        override fun run() {
            for (entry in emojiData.entries) {
                // A paused entry spends this tick counting down its start delay instead of
                // advancing.
                if (entry.value.isPaused) {
                    entry.value.ticksToSkip -= 1
                    continue
                }
                entry.value.currentTick += 1

                if (entry.value.isFinished)
                    emojiData.remove(entry.key)
            }

            // Moves queued emojis into the active set while there is room
            checkQueueJob.cancel()
            checkQueueJob = GlobalScope.launch {
                while (canAddEmoji && !likesQueue.isQueueEmpty()) {
                    likesQueue.pollItem()?.let {
                        emojiData[it.first] = it.second
                    }
                }
            }

            // Runs off the UI thread, so the redraw is requested with postInvalidate.
            postInvalidate()

            // Reposts itself, so ticking continues until clear() or detaching removes the callback.
            renderHandler.postDelayed(this, TICK)
        }
    }

    /**
     * Starts the tick loop; isTicking is remembered so that a later reattach restarts it.
     */
    fun setup() {
        isTicking = true
        renderHandler.post(renderRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // True only after a detach has left an unstarted replacement thread; the handler must then
        // be rebuilt on its looper.
        if (renderThread.state == Thread.State.NEW) {
            renderThread.start()
            renderHandler = Handler(renderThread.looper)
            if (isTicking) renderHandler.post(renderRunnable)
        }
    }

    override fun onDetachedFromWindow() {
        renderHandler.removeCallbacks(renderRunnable)
        renderThread.quitSafely()
        renderThread = HandlerThread("likes")
        super.onDetachedFromWindow()
    }

    /**
     * Stops ticking and drops both active and queued animations; setup must be called again to
     * resume.
     */
    fun clear() {
        isTicking = false
        renderHandler.removeCallbacks(renderRunnable)
        checkQueueJob.cancel()
        likesQueue.clear()
        emojiData.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((_, data) in emojiData) drawEmoji(canvas, data)
    }

    fun addEmoji(emoji: String, duration: Long = 3_500, id: String = UUID.randomUUID().toString()) {
        // Accepted while either the active set or the queue has room; with width 0, no positions
        // can be computed, so nothing is added.
        if (canAddEmoji || !likesQueue.isQueueFull()) {
            if (width == 0) return
            // One tick per 16 ms frame
            val durationTicks = round(duration / 16f)
            val data = EmojiAnimationData(
                emoji = emoji,
                maxSize = (width * 0.55).toInt(),
                maxTicks = durationTicks.toInt(),
                ticksToSkip = Random.nextInt(0, 50)
            )

            val horizontalCenter = width / 2f
            val sign = generateRandomSign()
            val rightSide = (width * 1.3f)
            val leftSide = (-width * 0.3f)
            // The end point drifts at most 15% of the half-width from centre; the 0.1 floor keeps
            // nextDouble's range non-empty.
            val maxXOffset = (horizontalCenter * 0.15).coerceAtLeast(0.1)

            val isStartingLeft = Random.nextDouble(0.0, 1.0) >= 0.51

            val startX: Float
            val endX: Float

            if (isStartingLeft) {
                startX = leftSide
                endX = rightSide
            } else {
                startX = rightSide
                endX = leftSide
            }

            // The first control point lies on the start side low in the view, the second on the
            // opposite side higher up, so the rising path sways across.
            val controlPoint1 = PointF(startX, height * Random.nextDouble(0.75, 0.80).toFloat())
            val controlPoint2 = PointF(endX, height * Random.nextDouble(0.35, 0.5).toFloat())
            val startPoint = PointF(horizontalCenter, height.toFloat())
            val endPoint = PointF(
                horizontalCenter + (sign * Random.nextDouble(
                    0.0,
                    maxXOffset
                )).toFloat(), 0f
            )

            // Precomputes every frame, with both ends included: the default 3500 ms gives
            // round(218.75) = 219 ticks and 220 entries per list.
            for (i in 0..durationTicks.toInt()) {
                updateProgress(
                    data,
                    i,
                    durationTicks.toInt(),
                    startPoint,
                    endPoint,
                    controlPoint1,
                    controlPoint2,
                )
            }

            if (canAddEmoji) emojiData[id] = data
            else likesQueue.addToQueueIfNotFull(id, data)
        }
    }

    /**
     * Appends one frame to each list in data, so it must be called for ascending iterations
     * starting at 0.
     */
    private fun updateProgress(
        data: EmojiAnimationData,
        iteration: Int,
        iterationMax: Int,
        startPoint: PointF,
        endPoint: PointF,
        controlPoint1: PointF,
        controlPoint2: PointF,
        currentPoint: PointF = PointF()
    ) {
        val progress = iteration.toFloat() / iterationMax.toFloat()
        val deltaProgress = interpolator.getInterpolation(progress)

        // Fades out between 30% and 70% of the progress
        val alphaProgress = if (deltaProgress < 0.3f) 0f else (deltaProgress - 0.3f) / 0.39999998f
        // Example: at progress 0.5, alphaProgress is 0.2 / 0.4 = 0.5 and alpha is (1 − 0.5) × 255
        // = 127.
        data.alpha.add(((1 - MathUtils.clamp(alphaProgress, 0f, 1f)) * 255).toInt())

        val deltaProgress2 = if (deltaProgress <= 0.055f) deltaProgress / 0.055f else (deltaProgress - 0.055f) / 0.945f

        // Grows during the first 5.5% of the progress, then shrinks to 20%
        val scale = if (deltaProgress <= 0.055f) 1f * deltaProgress2 else 1f - 0.8f * deltaProgress2
        data.scale.add(scale)
        data.rotation.add(START_ROTATION + END_ROTATION * 2f * deltaProgress)

        nextBezierPoint(deltaProgress, currentPoint, startPoint, endPoint, controlPoint1, controlPoint2)

        val newSize = data.maxSize * scale
        // The layout size never drops below half of maxSize, even though the drawn scale keeps
        // shrinking.
        val clampedSize = newSize.coerceAtLeast(data.halfSize)

        val halfNewSize = clampedSize / 2f
        // Example: maxSize 100 and scale 0.2 give size 20, clamped to 50 with halfNewSize 25, so
        // the pivot is x − 50 + 25 = x − 25.
        val adjustedX = currentPoint.x - data.halfSize + halfNewSize
        val adjustedY = currentPoint.y - data.halfSize + halfNewSize

        data.centerX.add(adjustedX)
        data.centerY.add(adjustedY)
        data.newSizes.add(clampedSize)

        data.translationX.add(currentPoint.x - halfNewSize)
        data.translationY.add(currentPoint.y - halfNewSize)
    }

    private fun drawEmoji(canvas: Canvas, data: EmojiAnimationData) {
        data.render(canvas, emojiPaint)
    }

    private fun generateRandomSign(): Float = if (Random.nextBoolean()) 1f else -1f
}
