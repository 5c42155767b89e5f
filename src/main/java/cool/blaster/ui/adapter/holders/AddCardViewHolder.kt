/*
 * Binds a tile for an add item: the Card item gets the add-card text and an auto-playing animated
 * image, and the Video item gets the add-video text and a static drawable. Through Playable,
 * callers can pause or resume that image's animation with toggleAnimation.
 */
package cool.blaster.ui.adapter.holders

import android.net.Uri
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.drawee.backends.pipeline.Fresco
import cool.blaster.R
import cool.blaster.ui.adapter.cards.items.AddListItem
import cool.blaster.ui.adapter.cards.viewholders.BaseAddViewHolder
import cool.blaster.ui.helpers.Playable
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.inflate

class AddCardViewHolder(parent: ViewGroup, @LayoutRes layout: Int) : BaseAddViewHolder(parent.inflate(layout)), Playable {

    private val genderImg: SimpleDraweeView = itemView.findViewById(R.id.genderImg)
    val text: AppCompatTextView = itemView.findViewById(R.id.text)

    /**
     * Only Card and Video are handled, so any other item keeps the text and image from the
     * previous bind.
     */
    override fun bind(addListItem: AddListItem) {
        when {
            addListItem == AddListItem.Card -> {
                text.setText(R.string.add_card)
                genderImg.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse("res:///2131231304"))
                    .setAutoPlayAnimations(true)
                    .build()
            }
            addListItem == AddListItem.Video -> {
                text.setText(R.string.add_video)
                // Clearing the controller drops the Card animation, so the static resource set
                // next is what shows.
                genderImg.controller = null
                genderImg.setActualImageResource(R.drawable.ic_profile_create_video_big)
            }
        }
    }

    /**
     * Forwards the flag to the image view, which starts or stops whatever animation its controller
     * holds.
     */
    override fun toggleAnimation(enabled: Boolean) {
        genderImg.toggleAnimationState(enabled)
    }
}
