/*
 * Hosts the top row of the ideas list as a horizontal RecyclerView built in the constructor, and
 * bind picks what that row shows. Non-empty promos install a ChallengesAtIdeasAdapter: a single
 * banner gets plain padding, while several become an endless snapping carousel that starts
 * mid-range. Empty promos switch to IdeasHeaderAdapter at a fixed 108dp height, with snapping and
 * spacing removed. Each branch runs only when the current adapter is of the other kind, so a
 * repeated bind of the same kind leaves the row as it is.
 */
package cool.blaster.ui.ideas.ideas_list

import android.content.Context
import android.widget.LinearLayout
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.PromoBanner
import cool.blaster.ui.helpers.BlasterPagerSnapHelper
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.util.dp
import java.util.ArrayList

class ChallengesHeaderHolder(
    context: Context
) : RecyclerView.ViewHolder(RecyclerView(context).apply {
    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    itemAnimator = null
    layoutAnimation = null
    setHasFixedSize(true)
    clipToPadding = false
    setItemViewCacheSize(3)
}) {

    private val recycler = itemView as RecyclerView

    // Created once and reused across binds; the empty branch detaches it with
    // attachToRecyclerView(null).
    private val snapHelper by lazy { BlasterPagerSnapHelper() }

    private val marginDecoration by lazy { MarginItemDecoration(dp(4)) }

    fun bind(promos: ArrayList<PromoBanner>) {
        when {
            promos.isNotEmpty() && recycler.adapter !is ChallengesAtIdeasAdapter -> {
                // Height wraps the banner pages here, unlike the fixed 108dp of the empty state.
                recycler.layoutParams = RecyclerView.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                recycler.adapter = ChallengesAtIdeasAdapter(promos)
                if (promos.size <= 1) {
                    recycler.updatePadding(
                        left = dp(16),
                        top = dp(6),
                        right = dp(12),
                        bottom = dp(16)
                    )
                } else {
                    recycler.updatePadding(
                        left = 0,
                        top = dp(6),
                        right = 0,
                        bottom = dp(16)
                    )
                    // Removing first keeps the decoration from being added twice when the row
                    // comes back from the empty state.
                    recycler.removeItemDecoration(marginDecoration)
                    recycler.addItemDecoration(marginDecoration)
                    // Start near the middle of the endless list so it can be scrolled both ways.
                    recycler.scrollToPosition(Int.MAX_VALUE / 2 - promos.size + 1)
                    // With 3 banners, the jump above lands on 1073741821, which maps to banner
                    // index 1. The snap helper is attached on a later main-thread pass, after that
                    // scroll request.
                    recycler.post {
                        snapHelper.attachToRecyclerView(recycler)
                    }
                }
            }
            promos.isEmpty() && recycler.adapter !is IdeasHeaderAdapter -> {
                snapHelper.attachToRecyclerView(null)
                recycler.removeItemDecoration(marginDecoration)
                recycler.adapter = IdeasHeaderAdapter()
                recycler.updatePadding(left = dp(10), top = 0, right = dp(10), bottom = 0)
                recycler.layoutParams = RecyclerView.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(108)
                )
            }
        }
    }
}
