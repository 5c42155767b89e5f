/*
 * Shows one interview idea card as a grid cell built entirely in code. A frame whose height is
 * tied to its width holds an animated preview image, a small rounded label inset from the
 * top-start corner, and a question text along the bottom. bind maps the card's label key to a
 * string and colors, and looks up the question text from the card's first timeline. It also loads
 * the card video's preview over a placeholder in the video's color. toggleAnimationState forwards
 * play or stop to the image.
 */
package cool.blaster.ui.ideas.idea_details

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.InterviewIdeaCard
import cool.blaster.app.IdeasController
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.getColor
import cool.blaster.util.dp
import cool.blaster.util.setShadow
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw

class IdeaDetailsCellHolder(
        context: Context
) : RecyclerView.ViewHolder(
        object : cool.blaster.ui.widget.FrameLayout(context) {
            // Height follows the width at a fixed aspect ratio
            public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Only the size from the width spec is used; the parent's height spec is ignored.
                // For example, a width of 300 px gives 300 * 1.31356 = 394.07, truncated to 394,
                // and both sizes are then forced with EXACTLY.
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                val height = (width * 1.31356f).toInt()
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            }
        }
) {

    val image: SimpleDraweeView = SimpleDraweeView(context).apply {
        // The gray placeholder shows until bind replaces it with the video's color.
        hierarchy.setPlaceholderImage(ColorDrawable(Color.GRAY))
    }

    private val label: AppCompatTextView = AppCompatTextView(context).apply {
        textSize = 13f
        setLines(1)
        maxLines = 1
        if (!isInEditMode)
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
    }

    private val interviewQuestion: AppCompatTextView = AppCompatTextView(context).apply {
        id = R.id.question
        setTextColor(getColor(R.color.white))
        if (!isInEditMode)
            typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        gravity = Gravity.CENTER_HORIZONTAL
        textSize = 12f

        setShadow(5f, 0f, 0f, getColor(R.color.black30))

        setPadding(0, dp(5), 0, dp(5))
    }

    init {
        (itemView as cool.blaster.ui.widget.FrameLayout).addView(image)
        val p = dp(6)
        label.setPadding(p, 0, p, dp(2))
        // The radius is half the label's measured height, so a label 20 px tall gets a 10 px
        // radius. It is computed inside runOnDraw rather than here, because measuredHeight is
        // still 0 before any measure pass.
        label.runOnDraw {
            label.radius(label.measuredHeight / 2f)
        }
        (itemView as cool.blaster.ui.widget.FrameLayout).addView(
                label, cool.blaster.ui.widget.FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT,
                p, p, 0, 0
        )
        )
        (itemView as FrameLayout).addView(
                interviewQuestion,
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM
                    marginStart = dp(10)
                    marginEnd = dp(10)
                    bottomMargin = dp(10)
                }
        )
    }

    // Passes the playing flag straight to the image; the holder keeps no playback state of its
    // own.
    fun toggleAnimationState(isPlaying: Boolean) {
        image.toggleAnimationState(isPlaying)
    }

    // A recycled holder is bound again with another card, so every branch sets the label and
    // question visibility explicitly rather than relying on the previous card's state.
    fun bind(card: InterviewIdeaCard) {
        if (card.label != null) {
            label.visibility = View.VISIBLE
            // Each known key sets a string plus a text and background color pair; any other key,
            // like a null label, hides the label. For example, "2-place" shows labels_place_2 in
            // black text.
            when (card.label) {
                "promo" -> {
                    label.setText(R.string.labels_desc)
                    label.setTextColor(getColor(R.color.white))
                    label.setBackgroundColor(0xFF008CFF.toInt())
                }
                "winner" -> {
                    label.setText(R.string.labels_winner)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(0xFFFFC132.toInt())
                }
                "example" -> {
                    label.setText(R.string.labels_example)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(0xFF61FFED.toInt())
                }
                "1-place" -> {
                    label.setText(R.string.labels_place_1)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(0xFFFFC132.toInt())
                }
                "2-place" -> {
                    label.setText(R.string.labels_place_2)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(0xFFC6D4D6.toInt())
                }
                "3-place" -> {
                    label.setText(R.string.labels_place_3)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(0xFFE37E4B.toInt())
                }
                "4-place" -> {
                    label.setText(R.string.labels_place_4)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(getColor(R.color.white))
                }
                "5-place" -> {
                    label.setText(R.string.labels_place_5)
                    label.setTextColor(getColor(R.color.black))
                    label.setBackgroundColor(getColor(R.color.white))
                }
                else -> label.visibility = View.GONE
            }
        } else {
            label.visibility = View.GONE
        }
        // Only the first timeline is shown, and its id is narrowed to Int for the lookup.
        if (!card.timelines.isNullOrEmpty()) {
            interviewQuestion.visibility = View.VISIBLE
            val timeline = card.timelines[0]
            // Narrowing with toInt wraps values outside the Int range, for example 2147483648
            // becomes -2147483648 before the lookup.
            interviewQuestion.setText(IdeasController.getIdeaById(timeline.id.toInt()))
        } else {
            interviewQuestion.visibility = View.GONE
        }
        image.apply {
            // card.video must be non-null here; a null video throws from the !! operator after the
            // label and question have already been updated.
            hierarchy.setPlaceholderImage(ColorDrawable(card.video!!.color))
            setWebpAnimation(
                    card.video!!.previewVideo,
                    card.video!!.firstFrame320
            )
        }
    }
}
