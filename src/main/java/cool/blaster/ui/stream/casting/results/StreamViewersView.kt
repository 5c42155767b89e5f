/*
 * Shows a stream's viewer total beside up to ten round viewer avatars. A column with the title and
 * counter sits at the start, and a horizontal RecyclerView fills the end. bind writes the count
 * and forwards the avatar URLs to the inner adapter, which trims the list and refreshes the grid.
 * In the layout editor, the counter text comes from a styleable attribute instead.
 */
package cool.blaster.ui.stream.casting.results

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.RoundingParams
import cool.blaster.R
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.setImageURLWithResize
import cool.blaster.util.use

class StreamViewersView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewersTitle = AppCompatTextView(context).apply {
        setText(R.string.streams_end_viewers)
        textSize = 13f
        // Fonts are loaded only at runtime, so the layout preview keeps the default typeface.
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        setTextColor(getColor(R.color.white80))
    }
    private val viewersCounter = AppCompatTextView(context).apply {
        textSize = 22f
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        setTextColor(getColor(R.color.white))
    }

    private val avatarsAdapter = AvatarsAdapter()

    private val avatarsRecycler = RecyclerView(context).apply {
        // Two rows are filled column by column, and reverseLayout places the first avatar at the
        // end side.
        layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, true)
        adapter = avatarsAdapter
        setHasFixedSize(true)
        layoutAnimation = null
        setPadding(0, dp(10), dp(15), dp(10))
    }

    init {
        // Only in preview: attribute index 0 of the styleable supplies sample counter text.
        if (isInEditMode && attrs != null) attrs.use(context, cool.blaster.app.R.styleable.StreamViewersView, defStyleAttr) {
            viewersCounter.text = getString(0)
        }

        // Full parent width, with height wrapping the content.
        layoutParams = ViewGroup.LayoutParams(-1, -2)
        setBackgroundResource(R.drawable.bg_stream_results_viewers)

        addView(LinearLayout(context).also {
            it.vertical()
            it.setPadding(dp(16), dp(12), 0, dp(12))

            it.addView(viewersTitle, FrameLayout.LayoutParams(-2, -2))
            it.addView(viewersCounter, FrameLayout.LayoutParams(-2, -2, topMargin = dp(6)))
        }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.CENTER_VERTICAL))
        // The grid wraps its width to the avatars, takes the full height and is anchored to the
        // end.
        addView(avatarsRecycler, FrameLayout.LayoutParams(-2, -1, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun bind(count: Int, userAvatars: List<String>) {
        viewersCounter.text = count.toString()
        avatarsAdapter.setItems(userAvatars)
    }

    inner class AvatarsAdapter : RecyclerView.Adapter<AvatarsAdapter.AvatarHolder>() {

        private var avatars = listOf<String>()

        fun setItems(userAvatars: List<String>) {
            // Keeps at most the first ten URLs, so 14 become 10, which fill five columns of two
            // rows; shorter lists pass unchanged.
            avatars = userAvatars.subList(0, userAvatars.size.coerceAtMost(10))
            // Every cell is rebound, since the whole list may differ.
            notifyDataSetChanged()
        }

        inner class AvatarHolder(
            context: Context,
            val imageView: SimpleDraweeView = SimpleDraweeView(context).apply {
                /**
                 * A 2dp padding inside the 34dp cell leaves a 30dp circle, the same size that bind
                 * requests for the image.
                 */
                dp(2).let { setPadding(it, it, it, it) }
                hierarchy.roundingParams = RoundingParams.asCircle()
            }
        ) :
            RecyclerView.ViewHolder(imageView) {

            init {
                imageView.layoutParams = ViewGroup.LayoutParams(dp(34), dp(34))
            }

            fun bind(url: String) {
                imageView.setImageURLWithResize(Uri.parse(url), dp(30))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarHolder {
            return AvatarHolder(parent.context)
        }

        override fun onBindViewHolder(holder: AvatarHolder, position: Int) {
            holder.bind(avatars[position])
        }

        override fun getItemCount(): Int = avatars.size
    }
}
