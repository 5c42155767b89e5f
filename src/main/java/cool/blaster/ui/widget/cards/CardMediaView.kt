package cool.blaster.ui.widget.cards

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.exoplayer2.Player
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.VideoData
import cool.blaster.preload.PreloadManager
import cool.blaster.ui.helpers.OnTouchDownListener
import cool.blaster.ui.widget.CardGradient
import cool.blaster.ui.widget.CollageDraweeView
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.activity
import cool.blaster.util.cancel
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.radius
import cool.player.BlasterPlayerView
import cool.player.ExoPlayerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

@SuppressLint("NewApi")
abstract class CardMediaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CardEventProvider {

    private var playerView: BlasterPlayerView? = null

    /**
     * Положение карточки
     */
    var cardPosition: Int? = null

    /**
     * The view is inserted at index 0 so mediaContentView and cardBio, added in init, draw above
     * it; the player gets a placeholder source until initVideo supplies a real one.
     */
    var playerTag: String = ""
        set(value) {
            field = value
            val player = ExoPlayerHelper.getOrCreatePlayer(
                value,
                context.applicationContext
            )
            player?.setMediaSource(ExoPlayerHelper.buildFakeMediaSource(Uri.parse("https://ya.ru/qwe"), playerTag))
            playerView = ExoPlayerHelper.createBlasterPlayerView(context, player)
            playerView?.onPlayerStateChangedListener = { onPlayerStateChanged(it) }
            playerView?.onRenderedFirstFrameListener = { onRenderedFirstFrame() }
            addView(playerView, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

    private fun getPlayer() = ExoPlayerHelper.getPlayer(playerTag)

    /**
     * Resets state so the view can be rebound: cancels a pending URL fetch, stops the player with
     * reset, clears the dedupe key and image size, and hides the image, collage and count text.
     */
    open fun clear() {
        fetchVideoUrlJob.cancel()
        getPlayer()?.stop(true)
        videoDuration = 0
        lastMainUri = null
        imageSize = null
        imageView.hierarchy.setPlaceholderImage(ColorDrawable(Color.TRANSPARENT))
        imageView.hierarchy.setFailureImage(ColorDrawable(Color.TRANSPARENT))
        imageView.setImageURI("")
        imageView.foreground = null
        hideImage()
        collageDraweeView.isVisible = false
        mediaCountText.isVisible = false
    }

    /**
     * Навесить на этот view touch
     * */
    fun setOnMediaTouchListener(callback: OnTouchDownListener) {
        // The touch target gets the fixed R.id.media_content id before the listener is attached.
        mediaContentView.id = R.id.media_content
        mediaContentView.setOnTouchListener(callback)
    }

    private var fragmentCardProvider: FragmentCardProvider? = null

    fun setFragmentProvider(cardPageFragment: FragmentCardProvider?) {
        fragmentCardProvider = cardPageFragment
    }

    val isFragmentVisibleByProvider: Boolean get() {
        // False when no provider has been set.
        return fragmentCardProvider?.isFragmentVisible() == true
    }

    private val cardBio: CardGradient = CardGradient(context)

    /**
     * z = 10 keeps the preview above the player view; the collage and count text use z = 100 to
     * sit above the preview.
     */
    private val imageView: SimpleDraweeView = SimpleDraweeView(context).apply {
        id = View.generateViewId()
        z = 10f
        hierarchy.setFadeDuration(if (ToggleControl.isGovnoDevice) 0 else 80)
        hierarchy.setFadeDuration(0)
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
    }

    /**
     * Dedupe key for setImage and setVideo; for videos it holds the video URI rather than the
     * preview URI.
     */
    private var lastMainUri: Uri? = null
    private var imageUri: Uri? = null
    private var imageSize: Size? = null
    private var videoSize: Size? = null
    private var rotate: Int = 0

    private val controllerBuilder: PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
    private var video: VideoData? = null

    private val mediaCountText: AppCompatTextView = AppCompatTextView(context).apply {
        z = 100f
        id = View.generateViewId()
        textSize = 25F
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        }
        setTextColor(getColor(R.color.white))
    }

    var isRepeat: Boolean = false
        set(value) {
            field = value
            // Applied only to the player existing at the time of assignment; with no player under
            // playerTag the value is just stored.
            getPlayer()?.repeatMode = if (field) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }

    fun hideImage() {
        imageView.isVisible = false
    }

    fun showImage() {
        imageView.isVisible = true
    }

    private val collageDraweeView: CollageDraweeView = CollageDraweeView(context).apply {
        z = 100f
        id = View.generateViewId()
    }

    private var autoPlay = false

    fun setImage(
        imageUri: Uri,
        text: String? = null,
        textColor: Int = -1,
        placeholderColor: Int = -1,
        callback: (() -> Unit)? = null
    ) {
        // The image is made visible even when the URI is unchanged and the method returns early.
        showImage()
        if (lastMainUri == imageUri) {
            return
        }
        imageView.hierarchy.setPlaceholderImage(ColorDrawable(placeholderColor))
        imageView.hierarchy.setFailureImage(ColorDrawable(placeholderColor))
        lastMainUri = imageUri
        this.imageUri = imageUri
        // Cleared here and filled again only by onFinalImageSet, so a null value means the current
        // image has not finished loading.
        imageSize = null

        // Cancels any URL fetch and drops the video, so a late fetch cannot replace this image
        // with an earlier video.
        fetchVideoUrlJob.cancel()
        video = null
        cardBio.setTextAndColor(text, textColor)
        // When this toggle is off, only the placeholder colours are set and no image request is
        // made.
        if (ToggleControl.isDisplayPreviewCard) {
            val request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setRequestPriority(Priority.HIGH).build()
            imageView.controller = controllerBuilder
                .reset()
                .setImageRequest(request)
                .setOldController(imageView.controller)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(
                        id: String?,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {
                        // The callback runs only on a successful final image; a null ImageInfo or
                        // a failure goes to onErrorMedia instead.
                        if (imageInfo != null) {
                            imageSize = Size(imageInfo.width, imageInfo.height)
                            callback?.invoke()
                        } else {
                            onErrorMedia()
                        }
                    }

                    override fun onFailure(id: String?, throwable: Throwable?) {
                        onErrorMedia()
                    }
                }).build()
        }
    }

    open fun onErrorMedia() { }

    abstract var showedAt: String

    fun setVideo(
        video: VideoData,
        defaultPosition: Long,
        isRepeat: Boolean,
    ) {
        // Same video URI as the last call means nothing is reloaded, so playback position is kept.
        if (lastMainUri == video.videoURI) {
            return
        }
        this.isRepeat = isRepeat
        pause()
        // The preview goes through setImage, which sets lastMainUri to the preview URI; the next
        // line overwrites it with the video URI so later setVideo calls dedupe on the video.
        setImage(video.previewURI, null, 0, video.color)
        lastMainUri = video.videoURI
        this.video = video
        initVideo(video, defaultPosition, isRepeat)
    }
    private var videoDuration = 0L
    private val updateProgressAction = object : Runnable {
        override fun run() {
            notifyVideoProgress()
        }
    }

    val playerPosition: Long
        get() = max(0L, min(getPlayer()?.currentPosition ?: 0, videoDuration))
    val isPlaying: Boolean
        get() = getPlayer()?.isPlaying ?: false

    fun pause() {
        togglePlay(play = false)
    }

    fun togglePlay(play: Boolean) {
        if (play) {
            ExoPlayerHelper.resumePlayerByTag(playerTag)
        } else {
            ExoPlayerHelper.pausePlayerByTag(playerTag)
        }
    }

    open fun play() {
        val activity = context.activity() ?: return
        // Playback resumes only when the activity reports a feed view and the card is in RESUME;
        // with no activity the method returns.
        val resumed = activity.isFeedView() && currentState == CardEventProvider.Type.RESUME
        if (resumed) {
            // A missing player makes this comparison false, so nothing is resumed.
            if (getPlayer()?.isPlaying == false) {
                togglePlay(play = resumed)
            }
        }
    }

    open fun onDurationChanged(progressPercent: Float) { }


    open fun onPositionChanged(progress: Long) { }

    /**
     * Buffering and ready are turned into loading on/off; every state change also refreshes
     * progress reporting.
     */
    open fun onPlayerStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> onLoadingChange(true)
            Player.STATE_READY -> onLoadingChange(false)
            else -> Unit
        }
        notifyVideoProgress()
    }

    open fun onRenderedFirstFrame(){
        // The first video frame replaces the preview: the image is hidden and its URI cleared,
        // then playback continues only if isResumed holds.
        hideImage()
        imageView.setImageURI("")
        togglePlay(isResumed)
        videoDuration = getPlayer()?.duration ?: 0
    }

    /**
     * Вызывается при смене состояния подзагрузки видео
     */
    open fun onLoadingChange(isLoading: Boolean) { }

    /**
     * Определяет может ли быть запущено видео.
     */
    open val isResumed: Boolean get() {
        return currentState == CardEventProvider.Type.RESUME && context.activity()?.isFeedView() == true
    }

    open fun initVideo(
        video: VideoData,
        defaultPosition: Long,
        isRepeat: Boolean,
    ) {
        // Cancelling first keeps an older fetch from setting its source after this one.
        fetchVideoUrlJob.cancel()
        getPlayer()?.setMediaSource(
            ExoPlayerHelper.buildFakeMediaSource(video.videoURI, playerTag)
        )
        // Ссылка для воспроизведения запрашивается у PreloadManager в фоне
        fetchVideoUrlJob = MainScope().launch {
            val videoUrl = video.videoURI
            val url = withContext(Dispatchers.IO) {
                PreloadManager.getPlayUrl(videoUrl)
            }
            getPlayer()?.setMediaSource(ExoPlayerHelper.buildMediaSource(url, videoUrl))
            getPlayer()?.prepare()
        }
    }

    private fun notifyVideoProgress() {
        // Reads the duration lazily; while it is still 0 the listeners get zero progress and no
        // further tick is scheduled.
        if (videoDuration == 0L) videoDuration = getPlayer()?.duration ?: 0
        if (videoDuration == 0L) {
            onDurationChanged(0f)
            onPositionChanged(0)
            cancel(updateProgressAction)
            return
        }
        val pos = getPlayer()?.currentPosition ?: 0
        if (videoDuration == 0L) {
            onDurationChanged(0f)
            onPositionChanged(0)
        } else {
            // Position over duration, clamped to [0, 1]; e.g. pos 3000 with duration 12000 gives
            // 0.25.
            val percent = min(1.0f, max(0f, pos / videoDuration.toFloat()))
            onDurationChanged(percent)
            onPositionChanged(pos)
        }
        cancel(updateProgressAction)
        // Delay for the next tick: e.g. delayMs 10 and pos 1234 give 10 - 4 = 6, which is below
        // 200, so 16 ms is used.
        val delayMs = (6..22).random()
        // Ticks are rescheduled only while the player is playing; a paused player stops the loop
        // until the next state change.
        if (getPlayer()?.isPlaying == true) {
            postDelayed(
                updateProgressAction,
                if (getPlayer()?.isPlaying == true) (delayMs - pos % delayMs)
                    .let { if (it < 200) it + delayMs else it } else delayMs.toLong()
            )
        }
    }

    var stateFrom = "default"
    override fun onResume(from: String) {
        stateFrom = from
        // When no player is registered under the tag, the old view is detached and removed and a
        // fresh player and view are built before play is attempted.
        if (getPlayer() == null && playerTag.isNotEmpty()) {
            if (playerView != null) {
                playerView?.setPlayer(null)
                removeView(playerView)
            }
            val player = ExoPlayerHelper.getOrCreatePlayer(playerTag, context.applicationContext)
            playerView = ExoPlayerHelper.createBlasterPlayerView(context, player)
            playerView?.onPlayerStateChangedListener = {
                onPlayerStateChanged(it)
            }
            playerView?.onRenderedFirstFrameListener = { onRenderedFirstFrame() }
            addView(playerView, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        play()
    }

    override fun onDestroy(from: String) {
        stateFrom = from
        fetchVideoUrlJob.cancel()
        playerView?.setPlayer(null)
        // The player view is detached before the tagged player is released, and the URL fetch is
        // cancelled so it cannot set a source on it.
        ExoPlayerHelper.softReleaseByTag(playerTag)
        removeView(playerView)
    }
    fun hardDestroy(){
        // Unlike onDestroy, this does not remove the player view or cancel the URL fetch.
        ExoPlayerHelper.hardRelease(playerTag)
    }

    override fun onPause(from: String) {
        stateFrom = from
        ExoPlayerHelper.pausePlayerByTag(playerTag)
    }

    override fun onCreate(from: String) {
        stateFrom = from
        // Same rebuild as onResume when the tagged player is missing; otherwise the existing view
        // is reattached to the current player and re-added at index 0.
        if (getPlayer() == null && playerTag.isNotEmpty()) {
            if (playerView != null) {
                playerView?.setPlayer(null)
                removeView(playerView)
            }
            val player = ExoPlayerHelper.getOrCreatePlayer(playerTag, context.applicationContext)
            playerView = ExoPlayerHelper.createBlasterPlayerView(context, player)
            playerView?.onPlayerStateChangedListener = {
                onPlayerStateChanged(it)
            }
            playerView?.onRenderedFirstFrameListener = { onRenderedFirstFrame() }
            addView(playerView, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        } else {
            if (playerView != null) {
                playerView?.setPlayer(null)
                removeView(playerView)
                playerView?.setPlayer(getPlayer())
                addView(playerView, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
    }

    /**
     * Only stores the size and rotation; a null rotation becomes 0.
     */
    fun setVideoSize(width: Int, height: Int, rotation: Int?) {
        videoSize = Size(width, height)
        rotate = rotation ?: 0
    }

    fun setInstagramCard(cards: CardItemView.Cards, callback: (() -> Unit)? = null) {
        val card = cards.currentCard
        // The background comes from the previous card, falling back to the next one; the current
        // card supplies the collage and count.
        val nextCard = cards.prevCard ?: cards.nextCard
        val imageUri = nextCard?.imageUri
        // A missing meta or mediaCount gives 0, which still selects a plural form for the count
        // text.
        val countOfCollage = card.meta?.mediaCount ?: 0

        if (nextCard != null) {
            if (nextCard.isVideo() && nextCard.video != null) {
                // A video neighbour shows its preview under a foreground of its colour plus a
                // fixed colour layer; an image neighbour uses a gradient from its colour instead.
                setImage(nextCard.video.previewURI, null, 0, nextCard.video.color)

                val placeholderDrawable = nextCard.video.color.toDrawable()
                val darkBackground = "#80282833".toColorInt().toDrawable()
                val front = LayerDrawable(arrayOf(placeholderDrawable, darkBackground))

                imageView.foreground = front
            } else if (imageUri != null) {
                setImage(imageUri)
                val gradientPlaceholder = GradientHelper.getGradient60(nextCard.color)
                val darkBackground = "#80282833".toColorInt().toDrawable()
                val front = LayerDrawable(arrayOf(gradientPlaceholder, darkBackground))

                imageView.foreground = front
            }
            // If the neighbour has neither a usable video nor an image URI, no foreground is set
            // here and this alpha applies to whatever foreground is already present.
            imageView.foreground?.alpha = 240
        } else {
            imageView.setImageURI("")
            hideImage()
        }
        mediaCountText.text =
            resources.getQuantityString(R.plurals.connected_acc_plurals, countOfCollage, countOfCollage)

        // The callback is forwarded to the collage load, so it fires from CollageDraweeView rather
        // than from setImage.
        collageDraweeView.setImagesURI(card.photos.orEmpty().map { it.previewUrl },
            { callback?.invoke() }
        )
        cardBio.isVisible = false
        collageDraweeView.isVisible = true
        mediaCountText.isVisible = true
    }

    private var fetchVideoUrlJob: Job = Job()
    /**
     * Declared after imageView, collageDraweeView and mediaCountText because property initializers
     * run in order and this block adds those views; moving it earlier would read them before they
     * exist.
     */
    private val mediaContentView = ConstraintLayout(context).apply layout@{
        // The radius helper is applied to the card view itself, not to this inner layout.
        this@CardMediaView.radius(this@CardMediaView.dpF(10))
        addView(mediaCountText, ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(collageDraweeView, ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(imageView, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        ConstraintSet().apply {
            clone(this@layout)

            connect(mediaCountText.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(mediaCountText.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // The count text is centred horizontally and sits 16 dp above the collage; the collage
            // is pinned to the top and ends 76 dp above the bottom.
            connect(mediaCountText.id, ConstraintSet.BOTTOM, collageDraweeView.id, ConstraintSet.TOP,
                dp(16))

            connect(collageDraweeView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(collageDraweeView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
                dp(76))

            applyTo(this@layout)
        }
    }

    init {
        // Runs after all properties are initialised, so mediaContentView already holds its
        // children; cardBio is added last and draws above it.
        addView(mediaContentView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(cardBio, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
    interface FragmentCardProvider{
        fun isFragmentVisible(): Boolean
    }
}
