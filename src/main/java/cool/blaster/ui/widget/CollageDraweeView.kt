/*
 * Draws up to nine remote images as a grid of square cells inside one View, with no child views. A
 * fixed pool of nine Fresco drawee holders is created once, and setImagesURI gives the first
 * holders new controllers, records the count and requests a new layout. onMeasure sizes the cells
 * from the width and the count, and onDraw places each holder's top-level drawable row by row. The
 * attach and detach callbacks pass the window lifecycle on to the holders, and verifyDrawable lets
 * their drawables invalidate this view.
 */
package cool.blaster.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder
import com.facebook.drawee.view.MultiDraweeHolder
import com.facebook.imagepipeline.image.ImageInfo
import cool.blaster.R
import kotlin.math.ceil
import kotlin.math.min

class CollageDraweeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val MAX_IMAGES_COUNT = 9
        private const val MAX_IMAGES_ON_LINE = 3
    }

    /**
     * Holders are built once and reused by index across calls. Fade is off, so a loaded image
     * replaces the placeholder at once.
     */
    private val multiDraweeHolder = MultiDraweeHolder<GenericDraweeHierarchy>().apply {
        for (i in 0 until MAX_IMAGES_COUNT) {
            val hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
                .setPlaceholderImage(R.drawable.bg_collage_placeholder)
                .setFadeDuration(0)
                .build()
            add(DraweeHolder.create(hierarchy, context))
        }
    }

    var imageSize = -1
        private set
    var imagesCount: Int = 0
        private set

    /**
     * The optional callback fires once every one of the first nine URIs has reported a final
     * image. finishFinal is a set, so duplicate URIs count once. An empty list attaches no
     * controllers and so never fires the callback. Only onFinalImageSet is handled here, so an
     * image that never arrives keeps the callback from firing.
     */
    fun setImagesURI(imagesUri: List<String>, function: (() -> Unit)? = null) {
        this.imagesCount = Math.min(imagesUri.size, MAX_IMAGES_COUNT)
        val finishFinal: MutableSet<String> = mutableSetOf()
        imagesUri.take(imagesCount).forEachIndexed { idx, s ->
            val holder = multiDraweeHolder.get(idx)
            val controller = Fresco.getDraweeControllerBuilderSupplier().get()
                .setUri(Uri.parse(s))
                .apply {
                    controllerListener = object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(
                            id: String?,
                            imageInfo: ImageInfo?,
                            animatable: Animatable?
                        ) {
                            // Redraws for each arriving image, because this view draws the
                            // drawables itself rather than hosting them as children.
                            invalidate()
                            if (imageInfo != null) {
                                finishFinal.add(s)
                                if (finishFinal.containsAll(imagesUri.take(MAX_IMAGES_COUNT))) {
                                    function?.invoke()
                                }
                            }
                        }
                    }
                }
                .build()
            holder.controller = controller
        }

        // A new count can change the row count and so the measured height.
        requestLayout()
    }

    // Square cells, at most MAX_IMAGES_ON_LINE per row, as many rows as needed
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // With width 300 and 5 images, min(5, 3) = 3 gives cells of 100 and ceil(5 / 3) = 2 rows,
        // so the height is 200. With 2 images the cells are 150 wide in one row, and with 0 images
        // there are no rows, so the height is 0.
        imageSize = ceil(measuredWidth.toFloat() / min(imagesCount, MAX_IMAGES_ON_LINE)).toInt()
        val measuredHeight = imageSize * ceil(imagesCount.toFloat() / MAX_IMAGES_ON_LINE).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Skips drawing before the first measure, while imageSize is still unset.
        if (measuredWidth == 0) return

        val drawables = ArrayList<Drawable>()

        for (i in 0 until imagesCount) {
            val holder = multiDraweeHolder.get(i)
            val drawable = holder.topLevelDrawable
            if (drawable != null) {
                drawables.add(drawable)
            }
        }

        // horizontalIndex counts rows and verticalIndex counts columns. The cell at row 1, column
        // 2 with imageSize 100 gets bounds (200, 100, 300, 200).
        drawables.chunked(MAX_IMAGES_ON_LINE).forEachIndexed { horizontalIndex, chunk ->
            chunk.forEachIndexed { verticalIndex, drawable ->
                val left = verticalIndex * imageSize
                val right = left + imageSize
                val top = horizontalIndex * imageSize
                val bottom = top + imageSize
                drawable.setBounds(left, top, right, bottom)
                drawable.draw(canvas)
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun verifyDrawable(who: Drawable): Boolean {
        return multiDraweeHolder.verifyDrawable(who)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        multiDraweeHolder.onDetach()
    }

    /**
     * A temporary detach, as during list recycling, is treated like a full detach, and
     * onFinishTemporaryDetach reattaches the holders.
     */
    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        multiDraweeHolder.onDetach()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        multiDraweeHolder.onAttach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        multiDraweeHolder.onAttach()
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
