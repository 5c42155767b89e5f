/*
 * Shows a paged, pull-to-refresh list of the users that a given user follows, driven by
 * FollowingViewModel. The view model's LiveData drives the screen: a full list replaces the
 * adapter's items and resets the paging offset, each page is appended, and boolean flags toggle
 * the progress, empty, error and refresh views. Scrolling near the end asks the view model for
 * more. Taps open a stream or a profile card, and user changes reported by that card redraw the
 * list. A follow tap updates the view model and the adapter row together, and unfollowing first
 * asks for confirmation.
 */
package cool.blaster.ui.followers.following

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.Fragment
import cool.blaster.ui.followers.FollowersListAdapter
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.util.UserChangesListener
import cool.blaster.util.activity
import cool.blaster.util.lazyViewModelWithArgs
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.fragment_followers_page.*

class FollowingPageFragment : Fragment() {

    companion object {

        /**
         * The user id is stored under "user_id", the same key the view model factory below reads
         * back.
         */
        fun newInstance(userId: Long): FollowingPageFragment {
            return FollowingPageFragment().apply {
                arguments = bundleOf("user_id" to userId)
            }
        }
    }

    // Built lazily from the fragment arguments, so newInstance must have set "user_id"; getLong
    // would give 0 if the key were absent.
    private val viewModel: FollowingViewModel by lazyViewModelWithArgs { args ->
        FollowingViewModel(args.getLong("user_id"))
    }

    // These hold the identity of the last full list and the last page handed to the adapter, so a
    // replayed value is ignored. Without the page check, addItems would append the same rows a
    // second time.
    private var appliedData: List<UserData>? = null
    private var appliedPage: List<UserData>? = null

    // An avatar tap opens the stream if that user is live, otherwise the profile; a row tap
    // always opens the profile.
    private val followingAdapter: FollowersListAdapter = FollowersListAdapter(
        { data ->
            if (data.isStreamOnline) {
                addFragment(StreamPagerFragment.newInstance(data.id))
            } else {
                addFragment(OwnCardsFragment.newInstance(data.id, data = data).apply {
                    userUpdatesListener = object : UserChangesListener {
                        override fun onUserChanged(user: UserData) {
                            // The recycler is a nullable view reference, so a change reported
                            // after this view is gone does nothing.
                            recycler?.adapter?.notifyDataSetChanged()
                        }
                    }
                })
            }
        },
        { data ->
            addFragment(OwnCardsFragment.newInstance(data.id, data = data).apply {
                userUpdatesListener = object : UserChangesListener {
                    override fun onUserChanged(user: UserData) {
                        recycler?.adapter?.notifyDataSetChanged()
                    }
                }
            })
        },
        this::onFollowClick
    )

    override val swipeType: SwipeType
        get() = SwipeType.NONE

    private fun onFollowClick(userData: UserData) {
        // Following happens at once, while unfollowing waits for the popup's confirmation. Both
        // paths update the view model and the adapter row together, so the button state matches
        // without a reload.
        if (!userData.isFollowedByYou) {
            viewModel.changeUserFollowed(userData)
            followingAdapter.updateUserFollowingState(userData.id)
        } else {
            // If no activity can be resolved from the context, the tap is ignored.
            activity(context)?.apply {
                showUnfollowConfirmationPopup(userData.avatarUrl) {
                    viewModel.changeUserFollowed(userData)
                    followingAdapter.updateUserFollowingState(userData.id)
                }
            }
        }
    }

    fun onShown() {
        viewModel.onShown()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
        }

        val layoutManager = LinearLayoutManager(context)

        recycler.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = followingAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // For example, with 50 items and the last visible position at 41, 50 - 41 = 9 is
                // below 10, so a page loads. The isPaging check stops repeated calls while a page
                // is in flight, and dy >= 0 skips upward scrolls.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Load the next page when scrolling down near the end of the list
                    if (dy >= 0 && viewModel.isPagingEnabled && !viewModel.isPaging && layoutManager.itemCount - layoutManager.findLastVisibleItemPosition() < 10) {
                        viewModel.loadMore()
                    }
                }
            })
        }

        retryBtn.setOnClickListenerWithLock { viewModel.refresh() }

        viewModel.data.observe(this) {
            // A full list replaces the adapter items, while pagingLiveData only appends; the
            // offset restarts from that full list before it is shown. A list already applied
            // comes again to the observers of a new view, and is skipped.
            if (it === appliedData) return@observe
            appliedData = it
            viewModel.updateOffset(it, fromStart = true)
            followingAdapter.setItems(it)
        }
        viewModel.pagingLiveData.observe(this) {
            if (it === appliedPage) return@observe
            appliedPage = it
            followingAdapter.addItems(it)
        }
        // Each flag is bound to a view setter through a property reference, so visibility always
        // follows the view model's latest value.
        viewModel.isLoading.observe(this, progressBar::isVisible::set)
        viewModel.isRetryLoading.observe(this) {
            retryProgress.visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.isRefreshing.observe(this, swipeRefresh::setRefreshing)
        // The view model can disable pull-to-refresh, for example while another load is running.
        viewModel.isRefreshEnabled.observe(this, swipeRefresh::setEnabled)
        viewModel.isContentVisible.observe(this, recycler::isVisible::set)
        viewModel.isEmptyVisible.observe(this, itemEmpty::isVisible::set)
        viewModel.isErrorVisible.observe(this, itemError::isVisible::set)
    }

    override fun contentResId(): Int {
        return R.layout.fragment_followers_page
    }
}
