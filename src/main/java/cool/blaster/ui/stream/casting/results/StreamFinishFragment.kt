/*
 * Shows the end-of-stream results screen for a StreamData taken from the arguments, with an
 * optional StreamFinish. On view creation it fills the header from the stream and hides every
 * result section. The view model's data LiveData then drives bindContent and either shows
 * banReasons (reason "banned") or fades content in and starts the emotion rain. proceedBtn repeats
 * that reveal after fading banReasons out. Share items take a screenshot of the root view with
 * header and share controls hidden and pass the bitmap to ShareController.
 */
package cool.blaster.ui.stream.casting.results

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.core.view.drawToBitmap
import androidx.lifecycle.lifecycleScope
import com.facebook.common.util.UriUtil
import cool.blaster.R
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.ShareController
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.util.Formatter
import cool.blaster.util.TimeUtil
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.gone
import cool.blaster.util.invisible
import cool.blaster.util.lazyViewModelWithArgs
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shown
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import cool.blaster.util.visible
import cool.camera.Blaster
import java.io.File
import kotlinx.android.synthetic.main.fragment_stream_finish.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StreamFinishFragment : Fragment() {
    companion object {
        const val STREAM_KEY = "stream"
        const val STREAM_FINISH_KEY = "stream_finish"

        /**
         * Only derives the path from the stream id inside Blaster.getPrivateFolder(); it neither
         * checks that the file exists nor creates it.
         */
        fun getLastFrame(id: Long): File {
            return File(Blaster.getPrivateFolder(), "stream_${id}_last_frame.jpg")
        }

        /**
         * finish may be null; it is stored in the arguments as given and handed unchanged to
         * StreamFinishViewModel.
         */
        fun newInstance(data: StreamData, finish: StreamFinish? = null) = StreamFinishFragment().apply {
            arguments = bundleOf(
                    STREAM_KEY to data,
                    STREAM_FINISH_KEY to finish
            )
        }
    }

    /**
     * The !! throws if STREAM_KEY is absent, which newInstance never allows; the view model
     * factory reads the same argument separately.
     */
    private val stream by lazy { requireArguments().getParcelable<StreamData>(STREAM_KEY)!! }

    val viewModel: StreamFinishViewModel by lazyViewModelWithArgs {
        val data = requireArguments().getParcelable<StreamData>(STREAM_KEY)!!
        val finish = requireArguments().getParcelable<StreamFinish>(STREAM_FINISH_KEY)
        StreamFinishViewModel(data, finish)
    }

    override val swipeType get() = SwipeType.LEFT

    override fun contentResId() = R.layout.fragment_stream_finish

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        closeBtn.setOnClickListenerWithLock { finish() }

        lastFrame.setImageURI(UriUtil.getUriForFile(getLastFrame(stream.id)))

        (streamerAvatar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight + dp(10)
        (nameAndAge.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight + dp(18)
        (closeBtn.layoutParams as ViewGroup.MarginLayoutParams).topMargin = statusBarHeight + dp(4)
        streamerAvatar.bind(stream.user)
        nameAndAge.text = Formatter.profileTitle(stream.user.name, stream.user.age)

        // One listener is shared by avatar and name, so tapping either opens the mini profile for
        // this stream's user.
        val onClick = View.OnClickListener { addFragment(MiniProfileBottomSheetFragment.newInstance(stream.user, stream)) }
        streamerAvatar.setOnClickListenerWithLock(onClick)
        nameAndAge.setOnClickListenerWithLock(onClick)

        // A null or empty title hides the view entirely rather than showing blank text.
        if (stream.title.isNullOrEmpty()) {
            streamName.gone()
        } else {
            streamName.text = stream.title
            streamName.shown()
        }

        // One of four titles is picked at random each time the view is created, so it can change
        // when the view is recreated.
        streamFinish.setText(listOf(
                R.string.streams_end_title_1,
                R.string.streams_end_title_2,
                R.string.streams_end_title_3,
                R.string.streams_end_title_4
        ).random())

        // Every result section starts hidden; until data arrives only the header and last frame
        // are visible, and bindContent or the reveal logic shows them later.
        banReasons.gone()
        content.gone()

        finishReason.gone()

        streamViewers.gone()
        streamGifts.gone()
        streamDuration.gone()
        likesCount.gone()

        achievementsRecycler.gone()

        shareTitle.gone()
        shareTypesRecycler.gone()

        proceedBtn.setOnClickListenerWithLock {
            // Taps do nothing until the view model has delivered data.
            val data = viewModel.data.value ?: return@setOnClickListenerWithLock
            // banReasons fades over 150 ms and is only set gone once the animation ends.
            if (banReasons.visibility == View.VISIBLE) {
                AnimationController.newInstance()
                        .alpha(banReasons, 0f)
                        .setDuration(150)
                        .start { banReasons.gone() }
            }
            // Alpha is set to 0 before showing so the fade starts from transparent; the visibility
            // check avoids restarting the fade if content is already shown.
            if (content.visibility != View.VISIBLE) {
                content.alpha = 0f
                content.shown()
                AnimationController.newInstance()
                        .alpha(content, 1f)
                        .setDuration(150)
                        .start()
            }
            if (data.likes.isNotEmpty()) {
                // launchWhenResumed holds the rain until the view lifecycle is resumed; each tap
                // with non-empty likes starts another rain.
                viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                    emotionRain.startRain(data.likes)
                }
            }
        }

        achievementsRecycler.setHasFixedSize(true)
        achievementsRecycler.addItemDecoration(MarginItemDecoration(achievementsRecycler.dp(3), true))
        shareTypesRecycler.setHasFixedSize(true)
        shareTypesRecycler.addItemDecoration(MarginItemDecoration(shareTypesRecycler.dp(5), true))
        shareTypesRecycler.apply {
            // Runs once layout has measured the root, since measuredWidth is 0 before that.
            // Example: a 360dp-wide root leaves 320dp, and 320 / 50 = 6.4 truncates to 6 columns.
            // The adapter is only created here.
            doOnPreDraw {
                // As many 50dp share items as fit into the width left after 40dp of padding
                val itemWidth = shareTypesRecycler.dpF(50)
                val availableWidth = view.measuredWidth - shareTypesRecycler.dp(40)
                val numCols = (availableWidth / itemWidth).toInt()
                adapter = StreamResultsShareTypesAdapter(numCols)
            }
        }
        // The clicked position is used directly as an index into ShareController.apps.
        shareTypesRecycler.setOnItemClickListener { _, position ->
            takeScreenshot(ShareController.apps[position])
        }

        viewModel.data.observe(viewLifecycleOwner) {
            bindContent(it)
            // A "banned" reason shows the ban reasons and leaves content hidden until proceedBtn
            // is tapped; any other reason reveals content and starts the rain at once.
            if (it.reason == "banned") {
                banReasons.shown()
            } else {
                if (content.visibility != View.VISIBLE) {
                    content.alpha = 0f
                    content.shown()
                    AnimationController.newInstance()
                            .alpha(content, 1f)
                            .setDuration(150)
                            .start()
                }
                if (it.likes.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                        emotionRain.startRain(it.likes)
                    }
                }
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner) {
        }
        viewModel.showErrorMsg.observe(viewLifecycleOwner) {
            toast("Error")
        }
    }

    /**
     * Stats, duration, likes and share controls are always shown; gifts need totalGifts above 0
     * and achievements a non-empty list, otherwise those sections are hidden. Each call replaces
     * the achievements adapter.
     */
    private fun bindContent(it: StreamFinish) {
        streamViewers.shown()
        streamViewers.bind(it.totalUsers, it.userAvatars)

        if (it.totalGifts > 0) {
            streamGifts.shown()
            streamGifts.bind(it.totalGifts, it.totalStars, it.gifts)
        } else {
            streamGifts.gone()
        }

        streamDuration.shown()
        streamDuration.subtitle = TimeUtil.formatDuration(it.duration)

        likesCount.shown()
        likesCount.subtitle = it.totalLikes.toString()

        if (it.achievements.isNotEmpty()) {
            achievementsRecycler.adapter = AchievementsAdapter(it.achievements)
            achievementsRecycler.shown()
        } else {
            achievementsRecycler.gone()
        }

        shareTitle.shown()
        shareTypesRecycler.shown()
    }

    private fun takeScreenshot(data: ShareController.AppData) {
        // The block runs on the main thread because it toggles views and draws them; it bails out
        // when the fragment has no view, since the fragment's lifecycleScope can outlive its view.
        lifecycleScope.launch(Dispatchers.Main) {
            if (view == null) return@launch
            // invisible keeps each view's space, so the layout does not shift and the bitmap shows
            // the last frame and results in place without the header or share controls.
            streamerAvatar.invisible()
            nameAndAge.invisible()
            streamFinish.invisible()
            closeBtn.invisible()
            streamName.invisible()
            shareTitle.invisible()
            shareTypesRecycler.invisible()
            // drawToBitmap draws the view immediately, so the views can be restored right after it
            // returns.
            val bitmap = requireView().drawToBitmap()
            streamerAvatar.visible()
            nameAndAge.visible()
            streamFinish.visible()
            closeBtn.visible()
            streamName.visible()
            shareTitle.visible()
            shareTypesRecycler.visible()
            ShareController.shareBitmap(context, bitmap, data)
        }
    }
}
