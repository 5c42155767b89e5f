/*
 * A round follow toggle. It paints a filled 16dp circle, centred, in the light blue colour when
 * isFollowedByYou is true and in the primary colour otherwise, with the icon drawn on top. Setting
 * the flag makes toggleState switch the icon between the unfollow and follow drawables.
 */
package cool.blaster.ui.followers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import cool.blaster.R
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.dpF
import cool.blaster.util.getColor

class FollowBtn @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColor(R.color.colorBlueLight) }
    private val defaultPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColor(R.color.colorPrimary) }
    private var radius = dpF(16f)

    var isFollowedByYou: Boolean = false
        set(value) {
            field = value
            toggleState()
        }

    init {
        // The property initializer sets the field without running the setter, so this call is what
        // gives a new button its follow icon.
        toggleState()
        scaleType = ScaleType.CENTER_INSIDE
    }

    fun toggleState() {
        if (isFollowedByYou) {
            setImageResource(R.drawable.ic_small_btn_unfollow)
        } else {
            setImageResource(R.drawable.ic_small_btn_follow)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, radius, if (isFollowedByYou) {
            activePaint
        } else {
            defaultPaint
        })
        super.onDraw(canvas)
    }
}
