/*
 * Builds a toolbar view from a fixed layout with navigation and option icons, title, subtitle and
 * a warning line. Construction inflates the layout and gives the root and its content layout scale
 * transitions. It then applies any XML attributes through the same setters callers use, and wires
 * both icons to the click callback properties. The text setters hide their views on null or empty
 * text, so visibility follows content.
 */
package cool.blaster.ui.widget

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import cool.blaster.app.R
import cool.blaster.util.inflate
import cool.blaster.util.use

class AppToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var onNavigationClicks: (() -> Unit)? = null
    var onOptionClicks: (() -> Unit)? = null

    // Java-level names differ from the property setters so both forms can be used from Kotlin.
    @JvmName("putOnNavigationClicks") fun setOnNavigationClicks(l: (() -> Unit)?) { onNavigationClicks = l }
    @JvmName("putOnOptionClicks") fun setOnOptionClicks(l: (() -> Unit)?) { onOptionClicks = l }

    var isNavigationVisible: Boolean
        get() = findViewById<ImageView>(R.id.navigationImage).isVisible
        set(value) {
            findViewById<ImageView>(R.id.navigationImage).isVisible = value
        }

    var isOptionVisible: Boolean
        get() = findViewById<ImageView>(R.id.optionImage).isVisible
        set(value) {
            findViewById<ImageView>(R.id.optionImage).isVisible = value
        }

    init {
        inflate(cool.blaster.R.layout.layout_toolbar, true)

        // Root children scale over 300 ms and content-layout children over 150 ms whenever they
        // are added, removed or change visibility.
        layoutTransition = ScaleLayoutTransition(300)
        findViewById<android.widget.FrameLayout>(R.id.contentLayout).layoutTransition =
            ScaleLayoutTransition(150)

        if (attrs != null) {
            // Attribute indices: 0 navigation icon, 1 option icon, 2 subtitle, 3 title, 4 warning text
            attrs.use(context, R.styleable.AppToolbar) {
                setTitle(getString(3))
                setSubtitle(getString(2))
                // -1 marks an unset attribute, so the layout's own icon stays in place.
                getResourceId(0, -1)
                    .takeIf { it != -1 }?.let { res -> setNavigationIcon(res) }
                getResourceId(1, -1)
                    .takeIf { it != -1 }?.let { res ->
                        findViewById<ImageView>(R.id.optionImage).setImageResource(res)
                    }
                showOrHideWarning(getString(4))
            }
        }

        // The callback is read at click time, so it can be assigned after construction; while it
        // is null a click does nothing.
        findViewById<ImageView>(R.id.navigationImage).setOnClickListener {
            onNavigationClicks?.invoke()
        }

        findViewById<ImageView>(R.id.optionImage).setOnClickListener {
            onOptionClicks?.invoke()
        }
    }

    fun showOrHideWarning(warning: String?) {
        // Text is written only when the warning is non-null and differs from what is shown. Null
        // keeps the old text but hides the view; an empty string replaces the text and also hides
        // it.
        warning?.takeIf { label -> findViewById<TextView>(R.id.warningText).text != label }?.let {
            findViewById<TextView>(R.id.warningText).text = it
        }
        findViewById<TextView>(R.id.warningText).isVisible = !warning.isNullOrEmpty()
    }

    fun setNavigationIcon(@DrawableRes res: Int) {
        findViewById<ImageView>(R.id.navigationImage).setImageResource(res)
    }

    fun setTitle(text: CharSequence?) {
        findViewById<TextView>(R.id.titleText).text = text
    }

    fun setSubtitle(text: CharSequence?) {
        findViewById<TextView>(R.id.subtitleText).text = text
        findViewById<TextView>(R.id.subtitleText).isVisible = !text.isNullOrEmpty()
    }

    /**
     * Only the appearing and disappearing animators are replaced, each scaling X and Y together
     * between 0 and 1; change animations keep LayoutTransition's defaults.
     */
    class ScaleLayoutTransition(duration: Long) : LayoutTransition() {
        private val fadeOut = ObjectAnimator.ofPropertyValuesHolder(Any(),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0f)
        )

        private val fadeIn = ObjectAnimator.ofPropertyValuesHolder(Any(),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f)
        )

        init {
            setDuration(APPEARING, duration)
            setDuration(DISAPPEARING, duration)
            setAnimator(APPEARING, fadeIn)
            setAnimator(DISAPPEARING, fadeOut)
        }
    }
}
