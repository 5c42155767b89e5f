/*
 * Binds a card to a recycler list row and drives its upload-state overlay. bind stores the card,
 * then fetchContent fills the photo, video or collage views, then one of showHidden,
 * showProcessing, showUploading, showRetry or hideStates sets the progress bar, retry icon and
 * status text. The click listener set up in init reads the same card and the retry icon's
 * visibility. Hidden cards open a rejection sheet, real cards open a cards fragment, and failed
 * fake uploads restart through UploadWorker. Any child view may be absent from a subclass layout,
 * so every use of them is null-safe.
 */
package cool.blaster.ui.adapter.cards.viewholders

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView


import cool.blaster.R
import cool.blaster.api.API
import cool.blaster.api.data.CardData
import cool.blaster.api.worker.UploadWorker
import cool.blaster.app.AccountManager
import cool.blaster.app.CreateCardController
import cool.blaster.app.IdeasController
import cool.blaster.ui.helpers.Playable
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.cards.UserCardsFragment
import cool.blaster.ui.widget.CollageDraweeView
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.ProgressBar
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.bottom_sheet.CardRejectedBottomSheet
import cool.blaster.util.activity
import cool.blaster.util.dpF
import cool.blaster.util.logEvent
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock

abstract class BaseCardViewHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView), Playable {

    /**
     * Set by bind; reading it before the first bind, including from a click, throws because it is
     * lateinit.
     */
    lateinit var card: CardData

    /**
     * -1 means no owner was given, and the click handler then opens the owner cards list.
     */
    var userId: Long = -1

    /**
     * findViewById yields null when the layout has no view with that id, which is why these fields
     * are nullable.
     */
    private val content: View? = itemView.findViewById(R.id.contentContainer)
    private val media: SimpleDraweeView? = itemView.findViewById(R.id.media)
    private val collage: CollageDraweeView? = itemView.findViewById(R.id.draweeView)
    private val text: TextView? = itemView.findViewById(R.id.text)

    private val progressBar: ProgressBar? = itemView.findViewById(R.id.progressBar)
    private val retryIcon: ImageView? = itemView.findViewById(R.id.retryIcon)
    private val progressPlaceholder: View? = itemView.findViewById(R.id.progressPlaceholder)
    private val progressStatus: TextView? = itemView.findViewById(R.id.progressStatus)
    private val question: TextView? = itemView.findViewById(R.id.question)

    init {
        content?.radius(dpF(6))
        media?.radius(dpF(6))
        text?.radius(dpF(6))
        // The bar starts in type 1, the type showUploading expects; showProcessing switches it to
        // 2.
        progressBar?.setProgressType(1)

        // Branch order matters: a hidden card opens the rejection sheet even if it is also a fake
        // card.
        itemView.setOnClickListenerWithLock {
            when {
                card.hide -> CardRejectedBottomSheet(itemView.context, card).show()

                !card.isFakeCard() -> {
                    // A known userId that differs from the signed-in user's id, or any known id
                    // while signed out, opens OwnCardsFragment for that user; otherwise the
                    // owner's list opens at this card.
                    if (userId != -1L
                        && (!AccountManager.isAuthorized()
                        || userId != AccountManager.user.id)
                    ) {
                        itemView.context
                            .activity()
                            ?.addFragment(OwnCardsFragment.newInstance(userId = userId, cardId = card.id))
                    } else {
                        itemView.context
                            .activity()
                            ?.addFragment(UserCardsFragment.getOwnerCards(card.id))
                    }
                }

                else -> {
                    when {
                        // A retry runs only while the retry icon is visible, which showRetry sets;
                        // otherwise a tap on a pending fake card does nothing.
                        card.isVideo() && retryIcon?.visibility == View.VISIBLE -> {
                            val controller = CreateCardController
                            val cardMeta = controller.getFakeCardMetaById(card.id)

                            // The tab name for analytics comes from the stored fake-card meta;
                            // without it, the tab id is chosen by whether the card has timelines.
                            if (cardMeta != null) {
                                logEvent(
                                    "upload_video_retry",
                                    "type",
                                    controller.getVideoTabNameById(cardMeta.createdFromTab)
                                )
                            } else {
                                logEvent(
                                    "upload_video_retry",
                                    "type",
                                    controller.getVideoTabNameById(
                                        if (card.timelines == null) {
                                            1
                                        } else {
                                            0
                                        }
                                    )
                                )
                            }

                            // Restarts the video upload for this card id after the event is
                            // logged.
                            UploadWorker.goVideo(card.id)
                        }
                        card.isPhoto() -> {
                            if (retryIcon?.visibility == View.VISIBLE) {
                                logEvent("upload_photo_retry")

                                UploadWorker.goImage(card.id)
                            }
                        }
                    }
                }
            }
        }
    }

    open fun bind(card: CardData) {
        // Must be set before fetchContent and the state methods run, because all of them read
        // card.
        this.card = card
        fetchContent()

        when {
            card.hide -> showHidden()
            card.isFakeCard() -> {
                when {
                    card.isInProcessingState() -> showProcessing()
                    card.isInUploadingState() -> showUploading(card.currentUploadingProgress)
                    else -> showRetry()
                }
            }
            // A non-fake, non-hidden Instagram card matches no branch, so its state views keep
            // whatever the previous bind left.
            !card.isInstagram() -> hideStates()
        }
    }

    private fun fetchContent() {
        when {
            card.isPhoto() -> {
                question?.visibility = View.GONE
                // photo is force-unwrapped, so a photo card without one throws here.
                media?.setImageURI(card.photo!!.url)
                text?.text = card.text
                text?.visibility = View.VISIBLE

                val color = card.color

                // Only colors 1 through gradients60.size map to a gradient; 0, negatives and
                // larger values get a transparent background.
                if (color < 1
                    || GradientHelper.gradients60.size < color
                ) {
                    text?.background = ColorDrawable(Color.TRANSPARENT)
                } else {
                    text?.background = GradientHelper.getGradient60(card.color)
                }
            }

            card.isVideo() -> {
                if (card.timelines.isNullOrEmpty()) question?.visibility = View.GONE
                else {
                    // Only the first timeline's id picks the idea text shown as the question.
                    question?.setText(IdeasController.getIdeaById(card.timelines!![0].id.toInt()))
                    question?.visibility = View.VISIBLE
                }
                text?.visibility = View.GONE

                // The video's color fills the placeholder and failure images while the preview
                // loads or if it fails.
                media?.hierarchy?.setPlaceholderImage(ColorDrawable(card.video!!.color))
                media?.hierarchy?.setFailureImage(ColorDrawable(card.video!!.color))

                media?.setWebpAnimation(
                    card.video!!.previewVideo,
                    card.video!!.firstFrame130
                )
            }
            card.isInstagram() -> {
                val urls = (card.photos ?: emptyList()).map { it.previewUrl }

                collage?.let {
                    // The collage URIs are set through runOnDraw rather than immediately.
                    it.runOnDraw {
                        it.setImagesURI(urls)
                    }
                }
            }
        }
    }

    open fun showUploading(progress: Float) {
        if (progressBar != null
            && progressBar.type != 1
        ) {
            progressBar.setProgressType(1)
        }

        // Clamps at 1.0, so 1.3 becomes 1.0; values of 0.02 or less, such as 0.01, are then zeroed
        // and the bar animation is reset.
        card.currentUploadingProgress = if (progress >= 1.0f) {
            1.0f
        } else {
            progress
        }

        if (card.currentUploadingProgress <= 0.02f) {
            card.currentUploadingProgress = 0.0f

            progressBar?.setProgress(0.0f)
            progressBar?.resetAnimation()
        }

        retryIcon?.visibility = View.INVISIBLE
        progressPlaceholder?.visibility = View.VISIBLE
        progressStatus?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        // The bar and the percentage come from API.getProgress for the card id, not from the
        // argument; for example, 0.457 shows as 45 after truncation.
        progressBar?.setProgress(API.getProgress(card.id))
        progressStatus?.text = itemView.context.getString(
            R.string.card_uploading,
            (API.getProgress(card.id) * 100).toInt()
        )
    }

    /**
     * Removes the whole overlay; the retry icon becomes INVISIBLE rather than GONE, so it still
     * takes its space.
     */
    fun hideStates() {
        progressBar?.setProgress(0.0f)
        progressBar?.stopAnimation()
        progressPlaceholder?.visibility = View.GONE
        progressStatus?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        retryIcon?.visibility = View.INVISIBLE
    }

    open fun showHidden() {
        progressPlaceholder?.visibility = View.VISIBLE
        progressStatus?.visibility = View.VISIBLE
        progressBar?.setProgress(0.0f)
        progressBar?.stopAnimation()
        progressBar?.visibility = View.GONE
        retryIcon?.visibility = View.VISIBLE
        // The retry icon shows a different image here; the click handler checks card.hide first,
        // so a tap opens the rejection sheet.
        retryIcon?.setImageResource(R.drawable.ic_emotion_6)
        progressStatus?.setText(
            when (card.reasonId) {
                1 -> R.string.rejected_1
                2 -> R.string.rejected_2
                3 -> R.string.rejected_3
                4 -> R.string.rejected_4
                5 -> R.string.rejected_5
                6 -> R.string.rejected_6
                7 -> R.string.rejected_7
                else -> R.string.rejected_0
            }
        )
    }

    open fun showRetry() {
        progressPlaceholder?.visibility = View.VISIBLE
        progressStatus?.visibility = View.VISIBLE
        progressBar?.setProgress(0.0f)
        // Unlike showHidden, this resets the bar animation instead of stopping it.
        progressBar?.resetAnimation()
        progressBar?.visibility = View.GONE
        retryIcon?.visibility = View.VISIBLE
        retryIcon?.setImageResource(R.drawable.ic_profile_upload_retry)
        progressStatus?.setText(R.string.card_uploading_retry)
    }

    open fun showProcessing() {
        // Type 2 is the processing type; the check skips setting the type when it is already 2.
        if (progressBar != null
            && progressBar.type != 2
        ) {
            progressBar.setProgressType(2)
        }

        progressBar?.resetAnimation()
        retryIcon?.visibility = View.INVISIBLE
        progressPlaceholder?.visibility = View.VISIBLE
        progressStatus?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        progressStatus?.setText(R.string.card_preparing_video)
    }

    override fun toggleAnimation(show: Boolean) {
        // Forwards the Playable toggle to the media view only; the collage view is not affected.
        media?.toggleAnimationState(show)
    }
}
