/*
 * Builds a scrolling page in code: a centered title, an HTML body whose links respond to taps, and
 * a wide blue button whose two-line label reads as "next" plus the target page's name.
 * NestedScrollView takes a single direct child, so the three views sit in a vertical LinearLayout
 * that is added at the end of init. Callers set content through setTitleText, setText or the
 * public textView, and attach navigation through setCtaBtn.
 */
package cool.blaster.ui.terms

import android.content.Context
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView

import cool.blaster.R
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.Text
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.fromHtml
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock

class TermsPageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private val title: TextView
    val textView: TextView

    private val ctaBtnText: TextView
    val ctaBtn: FrameLayout

    init {
        title = TextView(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(-1, -2).apply { dp(18).let { bottomMargin = it } }
            gravity = Gravity.CENTER
            textSize = 25f
            // Font lookup is skipped in the layout editor preview, where isInEditMode is true, so
            // the view can still render there.
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
            }
            setTextColor(getColor(R.color.title))
        }

        // The body gets a themed context from AppBluePrimary; its typeface lookup uses this themed
        // context, while its color uses the outer one.
        textView = TextView(ContextThemeWrapper(context, R.style.AppBluePrimary)).apply {
            layoutParams = ViewGroup.MarginLayoutParams(-1, -2).apply { dp(20).let { bottomMargin = it } }
            // Without this movement method, links produced by fromHtml would show but not respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
            textSize = 16f
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(this.context, R.font.roboto_regular)
            }
            setTextColor(ContextCompat.getColor(context, R.color.title))
        }

        ctaBtnText = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER }
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // A full-width bar 56dp high: the label is centered, and a white arrow icon sits at the
        // end, 20dp in from the edge.
        ctaBtn = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(-1, dp(56))
            setBackgroundResource(R.drawable.rounded_btn_blue)
            elevation = dpF(1)
            radius(dpF(9))

            val nextIcon = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    marginEnd = dp(20)
                }
                setImageResource(R.drawable.ic_page_next)
                setColorFilter(getColor(R.color.white))
            }

            addView(ctaBtnText)
            addView(nextIcon)
        }

        // ViewGroup.LayoutParams has no setPadding, so inside this apply the call goes to the
        // scroll view itself and pads its content. clipToPadding false lets content scroll through
        // that padding instead of being cut off at it.
        layoutParams = ViewGroup.LayoutParams(-1, -1).apply {
            setPadding(dp(16), dp(10), dp(16), dp(20))
        }
        clipToPadding = false

        LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(-1, -2)
            orientation = LinearLayout.VERTICAL

            addView(title)
            addView(textView)
            addView(ctaBtn)
        }.also(::addView)
    }

    fun setTitleText(text: String) {
        title.text = text
    }

    fun setText(text: String) {
        textView.text = fromHtml(text)
    }

    fun setCtaBtn(@StringRes btnTextResId: Int, clickListener: View.OnClickListener?) {
        ctaBtnText.text = TextUtils.concat(
                Text(getString(R.string.terms_next))
                        .medium()
                        .color(getColor(R.color.white))
                        .size(16),
                "\n",
                Text(cool.blaster.util.getString(btnTextResId))
                        .regular()
                        .color(ContextCompat.getColor(context, R.color.white))
                        .size(13)
        )
        // A null listener leaves any listener set earlier in place; only the label is replaced.
        when {
            clickListener != null -> ctaBtn.setOnClickListenerWithLock(clickListener)
        }
    }
}
