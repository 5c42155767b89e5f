/*
 * Stores one emoji's precomputed animation, with one list entry per tick, and draws the frame at
 * currentTick. LikesView fills the lists before the animation starts; after that, its render loop
 * changes only ticksToSkip and currentTick.
 */
package cool.blaster.ui.stream.base.likes

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

class EmojiAnimationData(
    val emoji: String,
    val maxSize: Int,
    val maxTicks: Int,
    var ticksToSkip: Int,
    val alpha: ArrayList<Int> = ArrayList(maxSize),
    val scale: ArrayList<Float> = ArrayList(maxSize),
    val rotation: ArrayList<Float> = ArrayList(maxSize),
    val centerX: ArrayList<Float> = ArrayList(maxSize),
    val centerY: ArrayList<Float> = ArrayList(maxSize),
    val newSizes: ArrayList<Float> = ArrayList(maxSize),
    val translationX: ArrayList<Float> = ArrayList(maxSize),
    val translationY: ArrayList<Float> = ArrayList(maxSize),
    val matrix: Matrix = Matrix(),
    val halfSize: Float = maxSize / 2f,
) {
    /**
     * Index into every per-tick list, advanced once per render tick after the start delay ends.
     */
    var currentTick = 0

    val isFinished: Boolean
        get() = currentTick >= maxTicks

    val isPaused: Boolean
        get() = ticksToSkip > 0

    fun render(canvas: Canvas, emojiPaint: Paint) {
        if (currentTick <= alpha.size) {
            val alphaVal = alpha[currentTick]
            emojiPaint.alpha = alphaVal

            // Cached per emoji string at full size; the per-frame size comes from the scale.
            val bitmap = LikesCache.getBitmap(emoji, maxSize)
            val centerXVal = centerX[currentTick]
            val centerYVal = centerY[currentTick]

            // The matrix is reused between frames, so it is reset, moved to the precomputed
            // top-left, then scaled and rotated about the precomputed centre.
            matrix.reset()

            val translationXVal = translationX[currentTick]
            val translationYVal = translationY[currentTick]
            matrix.postTranslate(translationXVal, translationYVal)

            val scaleXVal = scale[currentTick]
            val scaleYVal = scale[currentTick]
            matrix.postScale(scaleXVal, scaleYVal, centerXVal, centerYVal)

            val rotationVal = rotation[currentTick]
            matrix.postRotate(rotationVal, centerXVal, centerYVal)

            canvas.drawBitmap(bitmap, matrix, emojiPaint)
        }
    }
}
