/*
 * Animates gift icons flying across this view from one rectangle to another. A caller passes an
 * image URL or a ready Drawable with source and target rects. The URL form loads the image and
 * posts the Drawable form onto the view's thread. Each flight is a FlayingItem held in a shared
 * list while a 500 ms animator runs: it is added on start, repositioned on each update and removed
 * on end. onDraw paints every listed item centered in its rect at its current scale.
 */
package cool.blaster.ui.stream.base.gifts.combo

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import cool.blaster.util.ImageUtil
import cool.blaster.util.rangeInt

class GiftFlyingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    fun sendGift(giftIconUrl: String, from: Rect, to: Rect) {
        ImageUtil.loadAnimatedImageURL(context, giftIconUrl) {
            if (it.isSuccess) {
                // post runs the Drawable overload on the view's thread, where the items list and
                // the animators are used. A failed load is dropped without any drawing.
                post { sendGift(it.getOrThrow(), from, to) }
            }
        }
    }

    data class FlayingItem(
        val drawable: Drawable,
        val position: Rect,
        var scale: Float
    )

    /**
     * Several flights can be listed at once. onDraw reads this list, and animator callbacks add
     * items to it and remove them.
     */
    private val items = arrayListOf<FlayingItem>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        items.forEach {
            val save = canvas.save()
            try {
                // This shifts the bounds' center onto the rect's center. For example, bounds 0..40
                // have center 20, so a rect centered at 100 gives a shift of 80.
                canvas.translate(
                    it.position.centerX().toFloat() - it.drawable.bounds.centerX(),
                    it.position.centerY().toFloat() - it.drawable.bounds.centerY()
                )
                // Scaling about the bounds' center keeps the icon centered while it grows or
                // shrinks.
                canvas.scale(it.scale, it.scale,
                    it.drawable.bounds.centerX().toFloat(), it.drawable.bounds.centerY().toFloat())
                it.drawable.draw(canvas)
            } finally {
                // Restoring undoes this item's translate and scale, so the next item starts from
                // the original matrix.
                canvas.restoreToCount(save)
            }
        }
    }

    fun sendGift(drawable: Drawable, from: Rect, to: Rect) {
        // The bounds are square, using from's width for both sides, so from's height is ignored.
        drawable.bounds.set(0, 0, from.width(), from.width())

        // A copy, so the per-frame position updates never change the caller's from rect.
        val flayingItem = FlayingItem(drawable, Rect(from), 1f)



        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 500
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                items += flayingItem
            }
        })
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                items.remove(flayingItem)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            // Grow in at the start of the flight, shrink out at its end
            override fun onAnimationStart(animation: Animator?) {
                // These run beside the main animator. Scale goes 0→1 over the first 150 ms, then
                // 1→0 from 350 to 500 ms, so it finishes with the flight. They never call
                // invalidate and rely on the main animator's redraws.
                run {
                    val scaleIn = ValueAnimator.ofFloat(0f, 1f)
                    scaleIn.duration = 150
                    scaleIn.addUpdateListener { flayingItem.scale = it.animatedValue as Float }
                    scaleIn.start()
                }
                run {
                    val scaleOut = ValueAnimator.ofFloat(1f, 0f)
                    scaleOut.duration = 150
                    scaleOut.startDelay = 350
                    scaleOut.addUpdateListener { flayingItem.scale = it.animatedValue as Float }
                    scaleOut.start()
                }
            }
        })
        animator.addUpdateListener {
            val progress = it.animatedValue as Float
            // Each edge comes from rangeInt on the matching edges of from and to at the current
            // progress.
            flayingItem.position.set(
                rangeInt(from.left, to.left, progress),
                rangeInt(from.top, to.top, progress),
                rangeInt(from.right, to.right, progress),
                rangeInt(from.bottom, to.bottom, progress)
            )
            // This is the only redraw request, which makes onDraw pick up the new position and
            // scale.
            invalidate()
        }
        animator.start()
    }
}
