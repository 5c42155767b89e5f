/*
 * Supplies a ViewPager with three intro cards, each pairing a drawable chosen by the user's gender
 * with a caption. When the first card draws, its size is measured and capped at maxImageWidth and
 * maxImageHeight. The bottom edge of the centred image is worked out and reported to the listener.
 * Each card then sizes its image to these shared values and places its caption just above that
 * bottom edge. Because the sizes are adapter fields, the first card to measure decides them for
 * every card.
 */
package cool.blaster.ui.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.runOnDraw

import kotlin.math.min

class InterviewHelpPagerAdapter(private val imageMeasureListener: OnImageMeasureListener) : PagerAdapter() {

    /**
     * Entries line up by index with texts, and getCount uses photos.size, so both arrays must stay
     * the same length.
     */
    private val photos: IntArray
    private val texts = intArrayOf(
        R.string.interview_intro_pic_1,
        R.string.interview_intro_pic_3,
        R.string.interview_intro_pic_4
    )

    init {
        // The gender check runs once at construction, so a later change to the user does not
        // change the pictures.
        photos = if (AccountManager.user.isMale())
            intArrayOf(
                R.drawable.ic_camera_interview_male_1,
                R.drawable.ic_camera_interview_male_3,
                R.drawable.ic_camera_interview_male_4
            )
        else
            intArrayOf(
                R.drawable.ic_camera_interview_female_1,
                R.drawable.ic_camera_interview_female_3,
                R.drawable.ic_camera_interview_female_4
            )
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself, so identity comparison is enough.
        return view == obj
    }

    /**
     * A zero width or height means the card has not been measured yet; once both are non-zero they
     * are not computed again.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    private var imageBottom = 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.item_interview_intro_card, container, false) as FrameLayout
        val image = view.findViewById<ImageView>(R.id.image)
        image.setImageResource(photos[position])
        val text = view.findViewById<TextView>(R.id.text)
        text.setText(texts[position])
        container.addView(view)

        text.runOnDraw {
            if (imageHeight == 0 || imageWidth == 0) {
                imageWidth = min(maxImageWidth, view.width)
                imageHeight = min(maxImageHeight, view.height)
                // With a card of 300 by 500 and caps of 264 by 372, the image is 264 by 372 and
                // its bottom is 500 - (500 - 372) / 2 = 436, the edge of a vertically centred
                // image; a card shorter than the cap gives bottom equal to its height.
                imageBottom =
                    if (imageHeight < view.height) view.height - (view.height - imageHeight) / 2 else imageHeight

                imageMeasureListener.onImageMeasure(imageWidth, imageHeight, imageBottom)
            }
            // Gravity.CENTER matches the centring assumed in the imageBottom calculation.
            image.layoutParams = FrameLayout.LayoutParams(imageWidth, imageHeight, Gravity.CENTER)

            val layoutParams = text.layoutParams
            layoutParams.width = imageWidth
            text.layoutParams = layoutParams
            text.requestLayout()
            // Measuring directly gives measuredHeight for the new width at once, before the next
            // layout pass.
            text.measure(
                View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // For example, with imageBottom 436, a text height of 60 and 26 for the margin, the
            // caption's top is at 350, so its bottom sits 26 above the image's bottom edge.
            text.y = (imageBottom - text.measuredHeight - dpF(26)).toFloat()
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This removes the page view that instantiateItem added and returned.
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return photos.size
    }

    interface OnImageMeasureListener {
        fun onImageMeasure(width: Int, height: Int, bottom: Int)
    }

    companion object {
        /**
         * These caps are shared by all adapter instances and limit the measured card size in
         * instantiateItem.
         */
        val maxImageWidth = dp(264)
        val maxImageHeight = dp(372)
    }
}
