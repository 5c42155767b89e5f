/*
 * Builds each pager page from the dialog's item at that position: an illustration, a title and a
 * description stacked vertically inside a frame that is added to the container. That frame is
 * returned as the page key, and destroyItem and isViewFromObject rely on it. On draw, the title's
 * top and the description's bottom, offset by the stack's own top, are passed to dialog.onMeasure
 * together with the stack's measured height. Once both bounds are nonzero they are kept for every
 * later page and not reported again. No pager state is saved, and every page is treated as changed
 * on refresh.
 */
package cool.blaster.ui.subscription

import android.os.Parcelable
import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView.ScaleType.CENTER_INSIDE
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import cool.blaster.R
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.runOnDraw
import cool.camera.Blaster

class HyperBlasterInfoPagerAdapter(private val dialog: HyperBlasterDialog) : PagerAdapter() {
    /**
     * These two values are shared by all pages; zero means not yet recorded, and they are never
     * reset.
     */
    private var titleTop = 0
    private var descBottom = 0

    override fun instantiateItem(container: ViewGroup, pos: Int): Any {
        val ctx = container.context

        val root = LinearLayout(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            vertical()
        }

        // The item's title resource picks the illustration; any other title throws
        // IllegalStateException, so every item in dialog.getItems() must use one of these two titles.
        val image = when (dialog.getItems()[pos].title) {
            R.string.subscription_ads -> ImageView(container.context).apply {
                scaleType = CENTER_INSIDE
                setImageResource(R.drawable.ic_subscription_no_ads)
            }

            R.string.subscription_rewinds -> ImageView(container.context).apply {
                scaleType = CENTER_INSIDE
                setImageResource(R.drawable.ic_subscription_swipe_back)
            }

            else -> error("Wrong type")
        }

        val title = AppCompatTextView(container.context).apply {
            textSize = 20f
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }

            setText(dialog.getItems()[pos].title)
            setTextColor(getColor(R.color.title))
            // Converts -2sp to pixels as extra spacing, which tightens multi-line titles while the
            // multiplier of 1 keeps the default spacing.
            setLineSpacing(TypedValue.applyDimension(COMPLEX_UNIT_SP, (-2).toFloat(), context.resources.displayMetrics), 1f)
            setPadding(dp(40), 0, dp(40), 0)
            gravity = Gravity.CENTER
        }

        val description = AppCompatTextView(container.context).apply {
            textSize = 16f
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            }

            setTextColor(getColor(R.color.itemSubtitle))
            setText(dialog.getItems()[pos].desc)
            setPadding(dp(40), 0, dp(40), 0)
            gravity = Gravity.CENTER
        }

        // Reports the text block bounds to the dialog until they are known
        root.runOnDraw {
            // If either value is still zero, each draw measures again and calls the dialog again;
            // after both are set, draws on any page skip this.
            if (titleTop == 0 || descBottom == 0) {
                // title.top and description.bottom are relative to root, so adding root.top puts
                // them in the frame's coordinates. For example, with root.top 0, a 110dp image and
                // the title directly below it, titleTop is the pixel value of 110dp.
                titleTop = title.top + root.top
                descBottom = description.bottom + root.top
                dialog.onMeasure(titleTop, descBottom, root.measuredHeight)
            }
        }

        root.addView(
            image,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(110)).apply { gravity = Gravity.CENTER })

        root.addView(
            title,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )

        root.addView(
            description,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        )

        // This frame is the object the pager tracks: destroyItem removes it and isViewFromObject
        // matches against it.
        val frame = cool.blaster.ui.widget.FrameLayout(Blaster.context).apply {
            addView(root)
        }

        container.addView(frame)

        return frame
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page object is the view itself, so a plain comparison identifies the page.
        return view == `object`
    }

    override fun getCount(): Int {
        return dialog.getItems().size
    }

    /**
     * No pager state is kept; pages are rebuilt from dialog.getItems().
     */
    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    override fun getItemPosition(`object`: Any): Int {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page from
        // the current items.
        return POSITION_NONE
    }

    /**
     * Receives titleTop, descBottom and the stack's measured height, in that order.
     */
    interface OnMeasureListener {
        fun onMeasure(first: Int, second: Int, full: Int)
    }
}
