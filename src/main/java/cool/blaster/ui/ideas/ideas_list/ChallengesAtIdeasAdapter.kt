/*
 * Feeds a horizontal carousel of promo banners: each page is sized from the screen width, shows
 * the banner image, an optional badge and a title block, and opens the banner's action on tap.
 * With several banners, positions run far past the list and getNormalizedItemPosition folds them
 * back onto it; both binding and click handling use it, so they always agree on which banner a
 * position means.
 */
package cool.blaster.ui.ideas.ideas_list

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.PromoBanner
import cool.blaster.util.Text
import cool.blaster.util.dp
import cool.blaster.util.screenWidth
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.item_ideas_promo.view.*
import java.util.ArrayList
import kotlin.math.absoluteValue

class ChallengesAtIdeasAdapter(
    var banners: ArrayList<PromoBanner>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Folds any adapter position onto a banner index: 7 with 3 banners gives 1. The list must hold
     * at least one banner, since a modulo by zero throws.
     */
    fun getNormalizedItemPosition(position: Int) =
        (position % banners.size).absoluteValue

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ideas_promo, parent, false)

        // A page is the screen width less 32dp, and its content container gets 70% of that: with a
        // 1080px screen and dp(32) returning 96px, a page is 984px and the container is 688px.
        view.layoutParams.width = screenWidth - view.dp(32)

        view.findViewById<View>(R.id.contentContainer).layoutParams.width =
            (view.layoutParams.width * 0.7F).toInt()

        return object : RecyclerView.ViewHolder(view) {
            init {
                itemView.setOnClickListenerWithLock {
                    // adapterPosition is read when the tap happens, so the click resolves to the
                    // banner currently bound to this holder; banners with no meta ignore taps.
                    val meta = banners[getNormalizedItemPosition(adapterPosition)].meta
                    if (meta != null) {
                        it.context.openFragmentByAction(meta.action, meta.ideaId)
                    }
                }
            }
        }
    }

    // With more than one banner the list is endless and positions wrap around the banners.
    override fun getItemCount() =
        if (banners.size > 1) Int.MAX_VALUE else banners.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val promo = banners[getNormalizedItemPosition(position)]
        holder.itemView.run {
            image.setImageURI(promo.image)
            // The badge shows only for a type that is neither null nor empty.
            if (promo.type?.isNotEmpty() == true) {
                badge.isVisible = true
                badge.text = promo.type
            } else {
                badge.isVisible = false
            }

            when {
                // With both texts, the title is followed by a small size-4 blank spacer and then
                // the description at size 15, all in the one title view. Either text alone fills
                // the same view, and with neither the view is hidden.
                !promo.title.isNullOrEmpty() && !promo.description.isNullOrEmpty() -> {
                    title.text = TextUtils.concat(
                        promo.title,
                        Text("\n\n").size(4).regular(),
                        Text(promo.description).size(15).regular()
                    )
                    title.isVisible = true
                }
                !promo.title.isNullOrEmpty() -> {
                    title.text = promo.title
                    title.isVisible = true
                }
                !promo.description.isNullOrEmpty() -> {
                    title.text = Text(promo.description).size(15).regular()
                    title.isVisible = true
                }
                else -> {
                    title.isGone = true
                }
            }
        }
    }
}
