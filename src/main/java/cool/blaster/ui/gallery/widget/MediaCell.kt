/*
 * Builds a gallery tile that stacks a cropped image, a bottom gradient, a duration label and a
 * check icon in a fixed order, all created once in the constructor. bind fills the tile for one
 * media entry. It waits until the cell has a measured size, then loads the image through Fresco
 * resized to that size. It shows the duration and gradient only for video entries and picks the
 * check icon from the selection flag. Calling bind again on the same cell overwrites the image,
 * the duration state and the check icon.
 */
package cool.blaster.ui.gallery.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import cool.blaster.R
import cool.blaster.app.MediaController
import cool.blaster.ui.widget.AspectFrameLayout
import cool.blaster.ui.widget.IconView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.runOnDraw
import cool.blaster.util.setShadow
import java.util.Locale

/**
 * [MediaCell] represents a widget containing image and some related info.
 */
class MediaCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AspectFrameLayout(context, attrs, defStyleAttr) {

    /**
     * Center-crop fills the whole cell without distortion, cutting off whatever overflows.
     */
    private val imageView = SimpleDraweeView(context).apply {
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
    }
    private val durationView = TextView(context).apply {
        textSize = 14f
        // Loading the custom font is skipped in the layout editor preview.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_black)
        }
        setTextColor(Color.WHITE)
        setShadow(1f, 0f, dpF(1f), getColor(R.color.black30))
    }
    private val bottomGradient = View(context).apply {
        setBackgroundResource(R.drawable.black_gradient)
    }
    private val checkView = IconView(context)

    init {
        addView(imageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(
            durationView,
            cool.blaster.ui.widget.FrameLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM,
                0,
                0,
                dp(10),
                dp(7)
            )
        )
        // Inserted at index 1, between the image and the duration label added before it, so the
        // label is drawn on top of the gradient.
        addView(
            bottomGradient,
            1,
            cool.blaster.ui.widget.FrameLayout.LayoutParams(
                MATCH_PARENT,
                dp(50),
                Gravity.BOTTOM
            )
        )
        // Added last, so the check icon sits above every other child in the top end corner.
        addView(
            checkView,
            cool.blaster.ui.widget.FrameLayout.LayoutParams(
                dp(32),
                dp(32),
                Gravity.END,
                0,
                dp(5),
                dp(5),
                0
            )
        )
    }

    fun bind(media: MediaController.MediaEntry, isChecked: Boolean) {
        // Zero height means layout has not happened yet, and the resize options need the real
        // size, so the same call is retried through runOnDraw.
        if (measuredHeight == 0) {
            runOnDraw { bind(media, isChecked) }
            return
        }
        // Decoding to the cell's pixel size keeps large photos from being held at full resolution.
        val request = ImageRequestBuilder.newBuilderWithSource(media.uri)
            .setResizeOptions(ResizeOptions(measuredWidth, measuredHeight))
            .build()
        // Passing the old controller lets Fresco reuse it when a cell is bound again.
        imageView.controller = Fresco.newDraweeControllerBuilder()
            .reset()
            .setImageRequest(request)
            .setOldController(imageView.controller)
            .build()

        if (media is MediaController.VideoEntry) {
            // The duration is treated as milliseconds, truncated to whole seconds, and minutes are
            // never folded into hours: 125500 gives 125 s, shown as 2:05, and 3725000 gives 62:05.
            val duration = media.duration / 1000
            val minutes = duration / 60
            val seconds = duration % 60
            durationView.text = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
            durationView.visibility = View.VISIBLE
            bottomGradient.visibility = View.VISIBLE
        } else {
            // Non-video entries hide both the label and its gradient, so a reused cell does not
            // keep a previous video's duration.
            durationView.visibility = View.GONE
            bottomGradient.visibility = View.GONE
        }

        // Selection is shown by swapping the icon's background drawable, so an unchecked cell
        // still displays the off icon.
        if (isChecked) {
            checkView.setBackgroundResource(R.drawable.ic_gallery_check_on)
        } else {
            checkView.setBackgroundResource(R.drawable.ic_gallery_check_off)
        }
    }

}
