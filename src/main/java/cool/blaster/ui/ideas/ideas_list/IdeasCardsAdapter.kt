/*
 * Shows an idea's cards as a row of fixed 105×136 dp tiles and opens a screen when a tile is
 * tapped. Each tile's views are built in code. setItems copies the idea's cards, may insert an
 * add-video tile, and refreshes the whole list. Each card's getItemViewType returns a layout
 * resource id, and onCreateViewHolder turns that id into one of three holder classes.
 * toggleAnimationState sends a payload that the payload-aware onBindViewHolder passes to video
 * holders without a full rebind. The click handlers read the lateinit idea, so setItems must run
 * before any tile can be tapped.
 */
package cool.blaster.ui.ideas.ideas_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.drawable.ScalingUtils

import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.api.data.InterviewIdeaAddVideoCard
import cool.blaster.api.data.InterviewIdeaCard
import cool.blaster.app.AccountManager
import cool.blaster.app.IdeasController
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.ideas.idea_cards.IdeaCardsFragment
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.logEvent
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setPadding
import cool.blaster.util.setShadow

class IdeasCardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Marker that goes first in the Array<Any> payload; the second element is the Boolean
         * focus flag.
         */
        const val PAYLOAD_TOGGLE_ANIMATION_STATE = 12
        /**
         * The ids set here are what VideoExampleViewHolder looks up with findViewById, so they
         * must stay in step with that holder's fields.
         */
        private fun createVideoLayout(context: Context): FrameLayout {
            val root = FrameLayout(context)
            root.layoutParams =
                ViewGroup.LayoutParams(root.dp(105), root.dp(136))

            val previewImage = SimpleDraweeView(context)
            previewImage.id = R.id.previewImage
            previewImage.radius(previewImage.dpF(4))
            root.addView(previewImage)

            val question = AppCompatTextView(context)
            question.id = R.id.question
            question.setTextColor(question.getColor(R.color.white))
            // Fonts are not loaded while the view is drawn in a layout preview, where isInEditMode
            // is true.
            if (!question.isInEditMode) {
                question.typeface = ResourcesCompat.getFont(question.context, R.font.google_sans_medium)
            }
            question.gravity = Gravity.CENTER_HORIZONTAL
            question.textSize = 12f
            question.setShadow(5f, 0f, 0f, question.getColor(R.color.black30))
            question.setPadding(top = question.dp(5), bottom = question.dp(5))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the caption spans the tile's width
            // and hugs its text height.
            val params = FrameLayout.LayoutParams(-1, -2)
            params.gravity = Gravity.BOTTOM
            params.marginStart = params.dp(10)
            params.marginEnd = params.dp(10)
            params.bottomMargin = params.dp(10)
            root.addView(question, params)

            return root
        }

        /**
         * The icon area has weight 0.9 and the title weight 1.1, so the icon gets 0.9/2.0 = 45% of
         * the height. The icon sits at the bottom of its area and the text at the top of its own,
         * so the two meet near the middle of the tile.
         */
        private fun createAddVideoLayout(context: Context): LinearLayout {
            val root = LinearLayout(context)
            root.layoutParams =
                LinearLayout.LayoutParams(root.dp(105), root.dp(136))
            root.setBackgroundResource(R.drawable.rounded_card_blue)
            root.orientation = LinearLayout.VERTICAL

            val frame = FrameLayout(context)
            val icon = AppCompatImageView(context)
            icon.setImageResource(R.drawable.ic_profile_create_video_big)
            val iconParams = FrameLayout.LayoutParams(-2, -2)
            iconParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            frame.addView(icon, iconParams)
            val frameParams = LinearLayout.LayoutParams(-1, 0)
            frameParams.weight = 0.9f
            root.addView(frame, frameParams)

            val title = AppCompatTextView(context)
            title.setText(R.string.add_video)
            title.setPadding(title.dp(10), title.dp(10), title.dp(10))
            title.textSize = 13f
            if (!title.isInEditMode) {
                title.typeface = ResourcesCompat.getFont(title.context, R.font.roboto_medium)
            }
            title.setTextColor(title.getColor(R.color.white))
            title.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            val titleParams = LinearLayout.LayoutParams(-1, 0)
            titleParams.weight = 1.1f
            root.addView(title, titleParams)

            return root
        }

        /**
         * The image view is the whole item view. onBindViewHolder casts itemView straight to
         * SimpleDraweeView, which depends on this. With CENTER scaling the image is centred and
         * not resized.
         */
        private fun createEmojiView(context: Context): SimpleDraweeView {
            val imageView = SimpleDraweeView(context)
            imageView.id = R.id.icon
            imageView.layoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams(
                    imageView.dp(105),
                    imageView.dp(136)
                ))
            imageView.radius(imageView.dpF(4))
            imageView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER
            return imageView
        }
    }

    /**
     * Reading this before setItems throws UninitializedPropertyAccessException. That includes any
     * tile click.
     */
    lateinit var idea: Idea
    /**
     * The 6 is only the starting capacity; the list grows as needed.
     */
    val items = ArrayList<InterviewIdeaCard>(6)

    fun setItems(idea: Idea) {
        this.idea = idea
        items.clear()

        items += idea.cards

        // For example, cards [video, video, emoji] give lastIndex 1 and become [video, video,
        // add-video, emoji]. When no card is a video, lastIndex stays -1 and nothing is inserted.
        if (!idea.hasAction()) {
            // Insert the add-video card right after the last video card
            var lastIndex = -1
            for (i in 0 until items.size) {
                if (items[i].isVideo()) lastIndex = i
            }
            if (lastIndex != -1) items.add(lastIndex + 1, InterviewIdeaAddVideoCard)
        }

        // The list may have changed anywhere and may have grown by the inserted tile, so the whole
        // list is refreshed.
        notifyDataSetChanged()
    }

    /**
     * Each video tile gets a partial notifyItemChanged with the payload. The payload overload of
     * onBindViewHolder then passes only the focus flag to the holder.
     */
    fun toggleAnimationState(isFocused: Boolean) {
        for (i in 0 until items.size) {
            if (items[i].getItemViewType() ==
                R.layout.item_video_example
            ) {
                notifyItemChanged(i, arrayOf(PAYLOAD_TOGGLE_ANIMATION_STATE, isFocused))
            }
        }
    }

    /**
     * The value is a layout resource id, and onCreateViewHolder and onBindViewHolder branch on it.
     */
    override fun getItemViewType(position: Int) = items[position].getItemViewType()

    override fun getItemCount() = items.size

    /**
     * Any type other than the emoji and add-video ids falls through to a video holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.item_emoji_placeholder -> EmojiPlaceholderViewHolder(parent.context)
            R.layout.item_add_video -> AddVideoViewHolder(parent.context)
            else -> VideoExampleViewHolder(parent.context)
        }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only payloads[0] is read. A payload that is not a video toggle leaves the holder as it
        // was and does not fall back to a full bind.
        if (!payloads.isEmpty()) {
            if (getItemViewType(position) ==
                R.layout.item_video_example &&
                (payloads[0] as Array<Any>)[0] == PAYLOAD_TOGGLE_ANIMATION_STATE
            ) {
                (holder as VideoExampleViewHolder).toggleAnimationState(((payloads[0] as Array<Any>)[1]) as Boolean)
            }
        } else {
            // An empty payload list means a full bind.
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The add-video type has no branch, because its tile is static and needs no data.
        when (getItemViewType(position)) {
            R.layout.item_video_example -> {
                holder as VideoExampleViewHolder

                val card = items[position]
                // With no timelines the caption is hidden. Otherwise the first timeline's id is narrowed
                // to Int for the lookup.
                if (card.timelines == null || card.timelines.isEmpty()) {
                    holder.question.visibility = View.GONE
                } else {
                    holder.question.visibility = View.VISIBLE
                    holder.question.setText(IdeasController.getIdeaById(
                            card.timelines[0].id.toInt()
                    ))
                }

                val video = items[position].video
                // The video's color is used both while the preview loads and when loading fails.
                // It is set before setWebpAnimation starts the load.
                if (video != null) {
                    holder.previewImage.hierarchy.setPlaceholderImage(
                        ColorDrawable(video.color)
                    )
                    holder.previewImage.hierarchy.setFailureImage(
                        ColorDrawable(video.color)
                    )
                    holder.previewImage.setWebpAnimation(
                        video.previewVideo,
                        video.firstFrame130
                    )
                }
            }
            R.layout.item_emoji_placeholder -> {
                // getFixedColor is given a leading "#", so for example "FF8800" becomes "#FF8800".
                // Color.parseColor throws IllegalArgumentException on text it cannot parse.
                holder.itemView.setBackgroundColor(
                    Color.parseColor(
                        "#%s".format(items[position].getFixedColor())
                    )
                )
                ((holder as EmojiPlaceholderViewHolder).itemView as SimpleDraweeView).setImageURI(items[position].getImage())
            }
        }
    }

    /**
     * Inner class, so the click handler can read the adapter's idea and items.
     */
    inner class VideoExampleViewHolder(context: Context) :
        RecyclerView.ViewHolder(
            createVideoLayout(
                context
            )
        ) {
        val question: AppCompatTextView = itemView.findViewById(R.id.question)
        val previewImage: SimpleDraweeView = itemView.findViewById(R.id.previewImage)

        fun toggleAnimationState(isFocused: Boolean) {
            previewImage.toggleAnimationState(isFocused)
        }

        init {
            // adapterPosition is read when the tap happens, so the card chosen matches the current
            // list, not the one at bind time.
            itemView.setOnClickListenerWithLock {
                // If activity() returns null, the safe call skips the navigation and the tap does
                // nothing.
                activity(it.context)?.addFragment(
                    IdeaCardsFragment.newInstance(
                        idea, items[adapterPosition].id
                    )
                )
            }
        }
    }

    inner class AddVideoViewHolder(context: Context) :
        RecyclerView.ViewHolder(
            createAddVideoLayout(context)
        ) {
        init {
            itemView.setOnClickListenerWithLock {
                // Users who are not signed in go to login. Otherwise the tap logs an event and
                // opens card creation on the multi-video tab with this idea's id and name.
                if (!AccountManager.isAuthorized()) {
                    activity(it.context)?.addFragment(LoginFragment.newInstance())
                } else {
                    logEvent("add_card", "from", "ideas_list")
                    activity(it.context)?.addFragment(
                        CreateCardFragment.newInstance(
                            CreateCardFragment.TAB_MULTI_VIDEO, idea.id, idea.name
                        )
                    )
                }
            }
        }
    }

    inner class EmojiPlaceholderViewHolder(context: Context) :
        RecyclerView.ViewHolder(createEmojiView(context)) {
        init {
            itemView.setOnClickListenerWithLock {
                // When the idea has no meta, the tap does nothing. Otherwise the tap opens the
                // screen for meta.action with meta.ideaId.
                val meta = idea.meta
                if (meta != null) {
                    it.context.openFragmentByAction(
                        meta.action,
                        meta.ideaId
                    )
                }
            }
        }
    }
}
