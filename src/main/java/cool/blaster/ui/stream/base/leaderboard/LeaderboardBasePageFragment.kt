/*
 * Base fragment for one leaderboard page, with subclasses supplying only leaderboardType. The view
 * model is built lazily from the arguments written by buildArgs. onViewAvailable sets up the list
 * and observes the view model's LiveData, which drives the progress, error, empty, content and
 * footer views. A RefreshBtn only shows refresh state after it is handed in through refresh().
 * updateBounds keeps the last sizes it was given and repositions the overlays after the next draw.
 */
package cool.blaster.ui.stream.base.leaderboard

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.RefreshBtn
import cool.blaster.util.Formatter
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.fragment_leaderboard_page.*
import kotlin.math.max

abstract class LeaderboardBasePageFragment: Fragment() {

    companion object {

        const val USER_ID_KEY = "user_id"

        const val PERIOD_KEY = "period"

        const val STREAM_KEY = "stream"

        /**
         * The keys here must match those read in the view model factory, which casts the stored
         * Parcelable back to StreamData.
         */
        fun buildArgs(userId: Long, period: String, stream: StreamData): Bundle {
            return bundleOf(
                USER_ID_KEY to userId,
                PERIOD_KEY to period,
                STREAM_KEY to stream,
            )
        }
    }

    /**
     * Arguments are read on first access, and the !! calls throw if period or stream is absent.
     * That means the fragment needs arguments from buildArgs, and the subclass's leaderboardType
     * must already be usable at that point.
     */
    val viewModel: LeaderboardViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val userId = requireArguments().getLong(USER_ID_KEY)
                val period = requireArguments().getString(PERIOD_KEY)!!
                val stream = requireArguments().getParcelable<Parcelable>(STREAM_KEY)!! as StreamData
                return LeaderboardViewModel(userId, period, stream, this@LeaderboardBasePageFragment.leaderboardType) as T
            }
        }
    }

    /**
     * The first callback always opens the mini profile. The second opens it only for the stream
     * owner or the signed-in user, and opens the tapped user's stream pager otherwise.
     */
    private val leaderboardAdapter = LeaderboardPageAdapter(
        { data ->
            addFragment(MiniProfileBottomSheetFragment.newInstance(data, viewModel.stream!!))
        },
        { data ->
            val stream = viewModel.stream
            if (stream != null) {
                val isCurrentUser = AccountManager.isAuthorized() && data.id == AccountManager.user.id
                if (stream.user.id == data.id || isCurrentUser) {
                    addFragment(MiniProfileBottomSheetFragment.newInstance(data, viewModel.stream!!))
                } else {
                    addFragment(StreamPagerFragment.newInstance(data.id))
                }
            }
        }
    )

    override val swipeType: SwipeType
        get() = SwipeType.NONE

    /**
     * Stays null until refresh() is called, so until then the isRefreshing and isRefreshEnabled
     * observers change nothing.
     */
    private var refreshBtn: RefreshBtn? = null

    var lastContentHeight: Float = 0f
    var lastContentCenter: Float = 0f

    /**
     * The defaults reuse the stored values, so calling with no arguments reapplies the last
     * bounds. runOnDraw waits for measured heights. For example, contentCenter 400 and a 48-pixel
     * progress bar give a translationY of 352, and results below 0 are clamped to 0.
     */
    fun updateBounds(contentHeight: Float = lastContentHeight, contentCenter: Float = lastContentCenter) {
        lastContentHeight = contentHeight
        lastContentCenter = contentCenter
        view?.let { view ->
            view.runOnDraw {
                progressBar.translationY = max(0f, contentCenter - progressBar.measuredHeight)
                itemError.translationY = max(0f, contentCenter - itemError.measuredHeight)
                itemEmpty.translationY = max(0f, contentCenter - itemEmpty.measuredHeight)
                footer.translationY = max(0f, contentHeight - footer.measuredHeight)
            }
        }
    }

    fun onShown() {
        viewModel.onShown()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        recycler.setLayerType(View.LAYER_TYPE_NONE, null)
        recycler.run {
            // With no animator, replacing the whole list through setItems does not animate.
            itemAnimator = null
            this.adapter = leaderboardAdapter
            setHasFixedSize(true)
        }

        retryBtn.setOnClickListenerWithLock {
            viewModel.refresh()
        }

        itemEmpty.visibility = View.GONE
        // INVISIBLE, unlike GONE, still lays the footer out, so its measuredHeight is available to
        // updateBounds.
        footer.visibility = View.INVISIBLE

        // For an empty list, the footer is bound with null, so bindFooter returns early and leaves
        // the footer as it was. The adapter is not given the empty list.
        viewModel.data.observe(this) { data ->
            if (data.leaderboard.isNotEmpty()) {
                itemEmpty.visibility = View.GONE
                leaderboardAdapter.setItems(data.leaderboard)
                bindFooter(data.user, data.leaderboard)
            } else {
                itemEmpty.visibility = View.VISIBLE
                bindFooter(null, data.leaderboard)
            }
        }
        viewModel.isLoading.observe(this) {
            progressBar.isVisible = it
        }
        viewModel.isRetryLoading.observe(this) { isRetryLoading ->
            retryProgress.visibility = if (isRetryLoading) View.VISIBLE else View.GONE
        }
        viewModel.isRefreshing.observe(this) { isRefreshing ->
            refreshBtn?.isRefreshing = isRefreshing
        }
        viewModel.isRefreshEnabled.observe(this) { isRefreshEnabled ->
            refreshBtn?.isEnabled = isRefreshEnabled
        }
        viewModel.isContentVisible.observe(this) {
            recycler.isVisible = it
        }
        viewModel.isErrorVisible.observe(this) {
            itemError.isVisible = it
        }

        // The empty-state button is hidden when the page belongs to the signed-in user.
        if (AccountManager.isAuthorized() && AccountManager.user.id == viewModel.userId) {
            itemEmpty.button.visibility = View.GONE
        }

        itemEmpty.button.setOnClickListenerWithLock {
            hideLeaderboardAndShowStorePopup()
        }
    }

    /**
     * Positions 1 to 3 show a medal image, 0 shows a dash, and any other value shows the number. A
     * click maps position to a list index: position 5 scrolls to index 4, while position 0 gives
     * -1, and an index outside the loaded list posts the store-popup notification instead. The
     * click does nothing when no data has loaded.
     */
    open fun bindFooter(userData: UserData?, leaderboardUsers: List<UserData>) {
        if (userData == null) return
        if (userData.position in 1..3) {
            placeText.visibility = View.GONE
            placeImage.visibility = View.VISIBLE
            placeImage.setImageResource(
                when(userData.position) {
                    1 -> R.drawable.ic_leaderboard_place_1
                    2 -> R.drawable.ic_leaderboard_place_2
                    else -> R.drawable.ic_leaderboard_place_3
                }
            )
        } else {
            placeText.visibility = View.VISIBLE
            placeImage.visibility = View.GONE
            if (userData.position == 0)
                placeText.text = "—"
            else
                placeText.text = userData.position.toString()
        }
        avatar.setImageURI(userData.avatarUrl)
        nameAndAge.text = Formatter.profileTitle(userData.name, userData.age)
        starsCount.text = CurrencyFormat.getFormattedStars(userData.stars.toFloat())
        footer.setOnClickListenerWithLock {
            val idx = userData.position - 1
            val items = viewModel.data.value?.leaderboard ?: return@setOnClickListenerWithLock
            if (idx < 0 || idx >= items.size) {
                hideLeaderboardAndShowStorePopup()
                return@setOnClickListenerWithLock
            }
            recycler.smoothScrollToPosition(idx)
        }
    }

    private fun hideLeaderboardAndShowStorePopup() {
        // Posts -1 as the stream id when the view model has no stream.
        NotificationCenter.postNotificationUI(NotificationCenter.hideLeaderboardAndShowStorePopup, viewModel.stream?.id ?: -1L)
    }

    fun refresh(refreshBtn: RefreshBtn) {
        this.refreshBtn = refreshBtn
        // A null value counts as not refreshing, so the first call always starts a refresh, and
        // repeated calls during a refresh are ignored.
        if (viewModel.isRefreshing.value != true) {
            viewModel.refresh()
        }
    }

    override fun contentResId(): Int = R.layout.fragment_leaderboard_page

    abstract val leaderboardType: LeaderboardViewModel.LeaderboardType
}
