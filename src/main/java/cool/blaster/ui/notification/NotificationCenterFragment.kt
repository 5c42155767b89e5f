/*
 * Shows a paged list of notifications and connects it to NotificationCenterViewModel. The adapter
 * and visibility timer are created lazily and read requireView(), so onViewAvailable is where they
 * are first built. Scrolling, retry and swipe-to-refresh all drive the view model's
 * pagingLceController, whose LiveData flags toggle the progress, empty, error and content views.
 * Clicks go to the view model, and the fragment observes its item lists and navigation events.
 */
package cool.blaster.ui.notification

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.ui.common.list.EndlessRecyclerViewScrollListener
import cool.blaster.ui.common.list.RecyclerViewItemVisibleTimerHelper
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.util.addFragment
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.inflate
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_notification_center.view.*
import kotlinx.android.synthetic.main.item_paging_footer.view.*

class NotificationCenterFragment : Fragment() {

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.LEFT
    internal val viewModel by viewModels<NotificationCenterViewModel>()

    // Built lazily because requireView() throws until the view exists, so its first access must
    // come after the view is created.
    private val notificationsAdapter: NotificationAdapter by lazy {
        val loadingView = requireView().inflate(R.layout.item_paging_footer)
        // Each click lambda only forwards its argument to the matching view model handler; the
        // inflated footer view is handed to the adapter so the paging progress bar can be toggled
        // later.
        NotificationAdapter(
            loadingView,
            { viewModel.onUserClicked(it) },
            { viewModel.onFollowClicked(it) },
            { viewModel.onReactionCardClicked(it) }
        )
    }

    private val notificationItemVisibleTimerHelper by lazy {
        // TimeUnit.SECONDS.toMillis(1) gives a 1000 ms threshold; the helper is given the view
        // model's onItemTimerFinishedByPosition as its callback.
        RecyclerViewItemVisibleTimerHelper(TimeUnit.SECONDS.toMillis(1), viewModel::onItemTimerFinishedByPosition)
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // add insets
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.updatePadding(top = initialPadding.top + getStatusBarHeight())
        }

        // set spinner colors
        requireView().swipeRefresh.setColorSchemeResources(R.color.style_color)

        // set adapter
        requireView().notificationRecyclerView.adapter = notificationsAdapter
        // Attached after the adapter is set, on the same RecyclerView instance.
        notificationItemVisibleTimerHelper.attach(requireView().notificationRecyclerView)

        // add group item decoration
        requireView().notificationRecyclerView.addItemDecoration(NotificationPeriodItemDecoration.newInstance(requireView().notificationRecyclerView.context) { position ->
            notificationsAdapter.items.getOrNull(position)?.createAt
        })

        // add paging
        requireView().notificationRecyclerView.addOnScrollListener(EndlessRecyclerViewScrollListener(viewModel.pagingLceController::nextPage))

        // set listeners
        requireView().toolbar.setOnNavigationClicks(this::finish)
        // The retry button and swipe-to-refresh both call the same refresh().
        requireView().retryBtn.setOnClickListener { viewModel.pagingLceController.refresh() }
        requireView().swipeRefresh.setOnRefreshListener { viewModel.pagingLceController.refresh() }

        // add paging loading state
        viewModel.pagingLceController.pageIsLoading.observe(this) { isLoading ->
            notificationsAdapter.footerView.pagingFooterProgressBar?.isVisible = isLoading
        }

        // subscribe on notifications lce
        viewModel.pagingLceController.isLoading.observe(this, requireView().progressBar::isVisible::set)
        viewModel.pagingLceController.isRetryLoading.observe(this, requireView().retryProgress::isVisible::set)
        viewModel.pagingLceController.isEmptyVisible.observe(this, requireView().emptyStubView::isVisible::set)
        viewModel.pagingLceController.isErrorVisible.observe(this, requireView().errorStubView::isVisible::set)
        // Each observer passes the emitted Boolean straight into the bound setter.
        viewModel.pagingLceController.isRefreshing.observe(this, requireView().swipeRefresh::setRefreshing)
        viewModel.pagingLceController.isRefreshEnabled.observe(this, requireView().swipeRefresh::setEnabled)
        viewModel.pagingLceController.isContentVisible.observe(this, requireView().notificationRecyclerView::isVisible::set)

        // show notification items; the first page opens at its newest row, not at the paging
        // footer that was laid out alone before it
        notificationsAdapter.doOnSetItems { oldItems, _ -> if (oldItems.isEmpty()) requireView().notificationRecyclerView.scrollToPosition(0) }
        // The scroll callback is registered before this observer, so the first list delivered here
        // already triggers it.
        viewModel.items.observe(this, notificationsAdapter::setItems)

        // update notifications items
        viewModel.updateItems.observe(this) { updateItems ->
            val mutableList = notificationsAdapter.items.toMutableList()
            // Replaces each existing row whose id matches, keeping order and size: with rows [a,
            // b, c] and updates [b', x], index 1 becomes b' and x is dropped because indexOfFirst
            // returns -1. When ids repeat, only the first match is replaced.
            updateItems.forEach { updatedItem ->
                mutableList.indexOfFirst { it.id == updatedItem.id }.takeIf { it != -1 }?.let { mutableList[it] = updatedItem }
            }
            // A new list is passed rather than editing items in place, so the adapter receives
            // the changes through setItems.
            notificationsAdapter.setItems(mutableList)
        }

        // open own card screen
        viewModel.openUserCardsScreen.observe(this) { userData ->
            addFragment(context, OwnCardsFragment.newInstance(userData.id, data = userData))
        }

        // open live stream
        viewModel.openStreamScreen.observe(this) { userData ->
            addFragment(context, StreamPagerFragment.newInstance(userId = userData.id))
        }
    }

    // Supplies the layout whose views (swipeRefresh, notificationRecyclerView, toolbar, stubs) are
    // used above.
    override fun contentResId() = R.layout.fragment_notification_center
}
