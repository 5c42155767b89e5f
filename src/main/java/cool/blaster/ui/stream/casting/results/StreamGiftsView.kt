/*
 * Shows the gifts received during a stream: a title, a stars line ending with a formatted total,
 * and a horizontal row of gift animations. The labels column is pinned to the start edge and the
 * gift list to the end edge of a FrameLayout, both centred vertically. bind fills the stars line
 * and installs a new GiftsAdapter, whose holders each show an animated gift image with its amount
 * drawn over the bottom-end corner.
 */
package cool.blaster.ui.stream.casting.results

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.Formatter
import cool.blaster.util.Text
import cool.blaster.util.TextIcon
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable

class StreamGiftsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {
    private val giftsTitle = AppCompatTextView(context).apply {
        setText(R.string.streams_end_gifts)
        textSize = 13F
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setTextColor(getColor(R.color.white80))
    }

    private val starsCounter = AppCompatTextView(context).apply {
        textSize = 22F
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setTextColor(getColor(R.color.white))
    }

    /**
     * Items scroll horizontally and in forward order (reverseLayout false). Layout animation is
     * disabled, and no padding is added on the start side.
     */
    private val giftsRecycler = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutAnimation = null
        setPadding(0, dp(15), dp(15), dp(5))
    }

    init {
        setBackgroundResource(R.drawable.bg_stream_results_gifts)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Stacks the title over the stars counter, with 6dp between them and 16dp of padding on
        // the start side.
        val labels = LinearLayout(context).apply {
            vertical()
            setPadding(dp(16), dp(12), 0, dp(12))
            addView(
                giftsTitle,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
            addView(
                starsCounter,
                LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(6)
                }
            )
        }

        addView(labels, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL
        ))
        // The list is laid over the same FrameLayout as the labels, so with wide content the two
        // can overlap. Gravity END keeps the list on the opposite side from the labels.
        addView(giftsRecycler, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL
        ))
    }

    /**
     * Builds the stars line from stars, a styled "=", the star icon and the formatted total,
     * separated by single spaces. For example, stars 12 gives "12 = ★ " followed by
     * Formatter.formatNumber(total). Each call replaces the adapter, so earlier gifts are dropped
     * rather than merged.
     */
    fun bind(stars: Int, total: Float, gifts: List<StreamFinish.Gift>) {
        val icon = getDrawable(R.drawable.ic_star_13dp).apply {
            setBounds(0, 0, dp(18), dp(18))
        }
        starsCounter.text = SpannableStringBuilder().apply {
            append("$stars")
            append(" ")
            append(Text("=").size(18).color(getColor(R.color.white50)))
            append(" ")
            append(TextIcon(icon))
            append(" ")
            append(Formatter.formatNumber(total))
        }

        giftsRecycler.adapter = GiftsAdapter(gifts)
    }

    inner class GiftsAdapter(
        private val gifts: List<StreamFinish.Gift>
    ) : RecyclerView.Adapter<GiftsAdapter.GiftHolder>() {
        /**
         * The root is a FrameLayout 65dp tall holding a 55dp image, which leaves 10dp below the
         * image. The amount label sits in the bottom-end corner, so it partly overlaps the image.
         */
        inner class GiftHolder(context: Context) : RecyclerView.ViewHolder(FrameLayout(context)) {
            private val imageView = SimpleDraweeView(context).apply {
                layoutParams = ViewGroup.LayoutParams(dp(55), dp(55))
            }

            private val countView = AppCompatTextView(context).apply {
                if (!isInEditMode) {
                    typeface = ResourcesCompat.getFont(context, R.font.roboto_black_italic)
                }
                textSize = 23F
                setShadowLayer(1F, 0F, 5F, getColor(R.color.black90))
                setTextColor(getColor(R.color.yellow1))
            }

            init {
                val layout = itemView as FrameLayout
                layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(65))
                layout.addView(
                    imageView,
                    LayoutParams(dp(55), dp(55), Gravity.TOP or Gravity.START)
                )
                layout.addView(
                    countView,
                    LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.END or Gravity.BOTTOM
                    )
                )
            }

            fun bind(gift: StreamFinish.Gift) {
                imageView.setWebpAnimation(gift.url)
                countView.text = Formatter.formatComboCount(gift.amount)
                // Amounts of zero or less hide the label. Because holders are reused, the
                // visibility is set again on every bind, so a stale amount never shows.
                countView.isVisible = gift.amount > 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftHolder {
            return GiftHolder(parent.context)
        }

        override fun onBindViewHolder(holder: GiftHolder, position: Int) {
            holder.bind(gifts[position])
        }

        override fun getItemCount(): Int {
            return gifts.size
        }
    }
}
