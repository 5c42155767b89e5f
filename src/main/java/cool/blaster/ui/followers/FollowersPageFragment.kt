/*
 * Shows one page of a user's followers, driven by a view model built for the user id stored in the
 * fragment arguments. The view model publishes full lists, appended pages and loading, refresh,
 * empty and error flags as LiveData, and the fragment copies each onto its views. Scrolling near
 * the end asks the view model for more rows. Adapter callbacks open a stream or card screen, or
 * change following, which updates the view model and the adapter together. The fragment must be
 * built through newInstance so the "user_id" argument exists before the view model is first
 * requested.
 */
package cool.blaster.ui.followers

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cool.blaster.api.data.UserData
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.CommonStubView
import cool.blaster.util.UserChangesListener
import cool.blaster.util.activity
import cool.blaster.util.setOnClickListenerWithLock

class FollowersPageFragment : Fragment() {
    /**
     * The factory reads the id from the arguments; requireArguments throws if none were set, and a
     * bundle without the key gives 0.
     */
    private val viewModel: FollowersViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return FollowersViewModel(requireArguments().getLong("user_id")) as T
            }
        }
    }

    /**
     * Identities of the last full list and last page handed to the adapter; as fields they outlive
     * the view, so LiveData values delivered again to a new view's observers can be recognised.
     */
    private var appliedData: List<UserData>? = null
    private var appliedPage: List<UserData>? = null

    private val followersAdapter = FollowersListAdapter(
        onAvatarClick = {
            if (it.isStreamOnline) {
                // A user streaming now opens the stream pager; anyone else opens the card screen
                // with a listener that redraws the list when the user is changed there.
                addFragment(StreamPagerFragment.newInstance(userId = it.id))
            } else
                addFragment(
                    OwnCardsFragment.newInstance(
                        it.id,
                        data = it
                    ).also { fragment ->
                        fragment.userUpdatesListener = object : UserChangesListener {
                            override fun onUserChanged(user: UserData) {
                                // Redraws every row rather than locating the one for the changed
                                // user.
                                requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                )
        },
        onUserClick = {
            addFragment(OwnCardsFragment.newInstance(it.id, data = it).also { fragment ->
                fragment.userUpdatesListener = object : UserChangesListener {
                    override fun onUserChanged(user: UserData) {
                        requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                    }
                }
            })
        },
        onFollowClick = this::onFollowClick
    )

    fun onShown() {
        viewModel.onShown()
    }

    /**
     * Following applies at once, while unfollowing waits for the confirmation popup; in both cases
     * the adapter flips the row by id so the button changes without waiting for the view model.
     */
    private fun onFollowClick(data: UserData) {
        if (!data.isFollowedByYou) {
            viewModel.changeUserFollowed(data)
            followersAdapter.updateUserFollowingState(data.id)
        } else {
            activity(context)?.showUnfollowConfirmationPopup(
                data.avatarUrl,
                {
                    viewModel.changeUserFollowed(data)
                    followersAdapter.updateUserFollowingState(data.id)
                }
            )
        }
    }

    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_followers_page
    }

    override val swipeType = SwipeType.NONE

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .setColorSchemeResources(cool.blaster.R.color.colorPrimary)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .setOnRefreshListener {
                    // Swipe and the retry button both reload through the same refresh path.
                    viewModel.refresh()
                }

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
            adapter = followersAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Upward scrolls never trigger paging.
                    if (dy < 0) return
                    // request the next page when fewer than 10 items remain below the last visible one
                    if (viewModel.isPagingEnabled && !viewModel.isPaging) {
                        // With 50 items and the last visible at 41, 50 - 41 = 9 is below 10 and a
                        // page is requested; at 40 the gap is 10 and nothing happens. The isPaging
                        // check keeps a second request from starting while one is pending.
                        if (linearLayoutManager.itemCount - linearLayoutManager.findLastVisibleItemPosition() < 10) {
                            viewModel.loadMore()
                        }
                    }
                }
            })
        }

        requireView().findViewById<AppCompatButton>(R.id.retryBtn).setOnClickListenerWithLock {
            viewModel.refresh()
        }

        viewModel.data.observe(viewLifecycleOwner) {
            // The offset restarts from the full list before the adapter gets it. A list already
            // applied comes again to the observers of a new view, and is skipped.
            if (it === appliedData) return@observe
            appliedData = it
            viewModel.updateOffset(it, fromStart = true)
            followersAdapter.setItems(it)
        }

        viewModel.pagingLiveData.observe(viewLifecycleOwner) {
            // Pages are appended rather than replacing the list, so re-applying the same page on a
            // new view would duplicate its rows.
            if (it === appliedPage) return@observe
            appliedPage = it
            followersAdapter.addItems(it)
        }

        viewModel.isLoading.observe(viewLifecycleOwner) {
            // Each flag observer only mirrors the view model's state; the view model decides which
            // of content, empty and error is shown.
            requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = it
        }

        viewModel.isRetryLoading.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.retryProgress).run {
                visibility = if (it) View.VISIBLE else View.GONE
            }

        }

        viewModel.isRefreshing.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = it
        }

        viewModel.isRefreshEnabled.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = it
        }

        viewModel.isContentVisible.observe(viewLifecycleOwner) {
            requireView().findViewById<RecyclerView>(R.id.recycler).isVisible = it
        }

        viewModel.isEmptyVisible.observe(viewLifecycleOwner) {
            requireView().findViewById<CommonStubView>(R.id.itemEmpty).isVisible = it
        }

        viewModel.isErrorVisible.observe(viewLifecycleOwner) {
            requireView().findViewById<View>(R.id.itemError).isVisible = it
        }
    }

    override fun onBackPressed(): Boolean {
        (parentFragment as? FollowersFragment)?.finish()
        return true
    }

    companion object {
        /**
         * Stores the id under "user_id", the key the view model factory reads.
         */
        fun newInstance(userId: Long): FollowersPageFragment {
            return FollowersPageFragment().apply {
                arguments = bundleOf(
                    "user_id" to userId
                )
            }
        }
    }
}
