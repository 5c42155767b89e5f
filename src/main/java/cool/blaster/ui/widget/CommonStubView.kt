/*
 * Builds an empty-state panel (image, title, description, button) from a bundled layout and
 * configures it once from XML attributes. Construction inflates the layout first, then reads the
 * attributes to size the image, pick an animated WebP or a static drawable, and fill or hide the
 * texts. Afterwards callers can change only the button and the animation state.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.facebook.drawee.drawable.ScalingUtils
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.inflate

class CommonStubView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each lookup runs on first access and is then cached, so the layout must be inflated before
     * any of these is read; the init block inflates first for that reason.
     */
    val image by lazy { findViewById<SimpleDraweeView>(R.id.imageView) }
    val title by lazy { findViewById<TextView>(R.id.titleText) }
    val description by lazy { findViewById<TextView>(R.id.descriptionText) }
    val button by lazy { findViewById<Button>(R.id.button) }

    /**
     * Read from attribute index 4; when true, the animation starts with playOnce false, and the
     * same inverted flag is passed on every later playImageAnim call.
     */
    private var forceAnimation: Boolean = false

    init {
        inflate(R.layout.layout_common_stub, true)

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, cool.blaster.app.R.styleable.CommonStubView)

            // Attribute indices within the CommonStubView styleable
            val drawableResId = typedArray.getResourceId(7, -1)
            val webpResId = typedArray.getResourceId(0, -1)
            // A resource at index 0 wins over a URI string at index 1; with neither set, webpUri
            // is null and the static-drawable branch below is taken.
            val webpUri = if (webpResId != -1) "res:///${webpResId}" else typedArray.getString(1)
            val imageWidth = typedArray.getLayoutDimension(8, ViewGroup.LayoutParams.WRAP_CONTENT)
            val imageHeight = typedArray.getLayoutDimension(5, ViewGroup.LayoutParams.WRAP_CONTENT)
            val imageMarginBottom = typedArray.getLayoutDimension(6, 0)
            val size = typedArray.getString(9) ?: "default"

            forceAnimation = typedArray.getBoolean(4, false)

            // Any size other than compact, including unknown strings, keeps the layout's defaults.
            when (size) {
                "default" -> {
                }

                "compact" -> {
                    title.textSize = 24f
                    title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        topMargin = dp(5)
                    }
                }
            }

            image.updateLayoutParams {
                width = imageWidth
                height = imageHeight
            }

            // The animated image clears the title's top margin; in the layout editor
            // (isInEditMode) a centred placeholder is set instead of starting the animation.
            if (webpUri != null) {
                title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = 0
                }

                if (isInEditMode) {
                    image?.hierarchy?.apply {
                        setPlaceholderImage(webpResId, ScalingUtils.ScaleType.CENTER)
                    }
                } else {
                    if (drawableResId == -1) {
                        image.setWebpAnimation(
                                url = webpUri,
                                playOnce = !forceAnimation
                        )
                    } else {
                        image.setWebpAnimation(
                                url = webpUri,
                                placeholderUrl = "res:///$drawableResId",
                                playOnce = !forceAnimation)
                    }

                    playImageAnim(true)
                }
            } else {
                if (drawableResId != -1) {
                    if (isInEditMode) {
                        image?.hierarchy?.apply {
                            setPlaceholderImage(drawableResId, ScalingUtils.ScaleType.CENTER)
                        }
                    } else {
                        image.setActualImageResource(drawableResId)
                    }
                }
            }

            image.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = imageMarginBottom
            }

            title.text = typedArray.getString(10) ?: ""

            val descriptionText = typedArray.getString(3)
            // Null and empty strings both collapse the description so it takes no space.
            if (descriptionText.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = descriptionText
            }

            setButtonTextOrGone(typedArray.getString(2) ?: "")

            // Recycled only after the last attribute read above.
            typedArray.recycle()
        }
    }

    /**
     * Empty text hides the button via GONE, so passing an empty string is how callers remove it.
     */
    fun setButtonTextOrGone(text: String) {
        button.apply {
            setText(text)
            isVisible = text.isNotEmpty()
        }
    }

    fun playImageAnim(play: Boolean) {
        image.toggleAnimationState(play, !forceAnimation)
    }
}
