/*
 * Shows live streams in a two-column grid below a header row that is always present and an
 * optional full-width banner row, with pull-to-refresh, loading, error and empty states.
 * onViewAvailable wires the views once; after that the fragment only reacts to StreamListViewModel
 * LiveData. Flags toggle spinners and stub views, data is rebuilt into a header/banners/streams
 * list for StreamsAdapter, and one-shot events open the player, a URL screen, casting or login.
 * User actions go back to the view model, and a NotificationCenter subscription (added here,
 * removed in onDestroyView) scrolls the grid to the top.
 */
package cool.blaster.ui.stream.list

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cool.blaster.app.AccountManager
import cool.blaster.app.AppFragmentPage
import cool.blaster.app.NotificationCenter
import cool.blaster.app.NotificationCenter.NotificationCenterDelegate
import cool.blaster.app.R
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.CommonStubView
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight

class StreamListFragment : AppFragmentPage(), NotificationCenterDelegate {

    private val viewModel by viewModels<StreamListViewModel>()
    /**
     * LazyThreadSafetyMode.NONE skips locking, so this must only be touched from one thread.
     * Seeding it with Header makes the header row visible before any data arrives.
     */
    private val liveAdapter by lazy(LazyThreadSafetyMode.NONE) {
        StreamsAdapter(viewModel::onItemClicked, viewModel::onBannerClicked)
            .apply { setItems(listOf(StreamListItem.Header)) }
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_stream_list

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // When insets are applied, the pull-to-refresh spinner starts at the status bar height and
        // ends 70dp below it, so it appears under the status bar.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).doOnApplyWindowInsets { _, _ ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setProgressViewOffset(true, this.statusBarHeight, this.statusBarHeight + this.dp(70))
        }

        // Top padding becomes the given initial top plus the status bar height, e.g. 8px + 24px =
        // 32px.
        requireView().findViewById<FrameLayout>(R.id.nonContentLayout).doOnApplyWindowInsets { _, initialPadding ->
            requireView().findViewById<FrameLayout>(R.id.nonContentLayout).updatePadding(
                top = initialPadding.top + this.statusBarHeight
            )
        }

        requireView().findViewById<RecyclerView>(R.id.streamsRecyclerView).doOnApplyWindowInsets { _, initialPadding ->
            requireView().findViewById<RecyclerView>(R.id.streamsRecyclerView).updatePadding(
                top = initialPadding.top + this.statusBarHeight
            )
        }

        requireView().findViewById<RecyclerView>(R.id.streamsRecyclerView).apply {
            layoutManager = GridLayoutManager(context, STREAMS_GRID_SPAN_COUNT).apply {
                // Header and banners take the whole row, streams take one cell
                spanSizeLookup = object :GridLayoutManager.SpanSizeLookup(){
                    override fun getSpanSize(position: Int): Int  {
                        // Without an adapter position there is no item to look up, so a single
                        // cell is returned.
                        if (position == RecyclerView.NO_POSITION) return 1

                        // For items [Header, Banners, Item, Item, Item] the spans are 2, 2, 1, 1,
                        // 1. That gives a header row, a banner row, two streams side by side, then
                        // the third stream alone.
                        return when(liveAdapter.items[position]){
                            is StreamListItem.Header , is StreamListItem.Banners -> {
                                STREAMS_GRID_SPAN_COUNT
                            }
                            else->{
                                1
                            }
                        }
                    }
                }
            }
            adapter = liveAdapter
            // Adapter changes are declared not to change the RecyclerView's own size, so item
            // updates skip a full relayout of the list.
            setHasFixedSize(true)
            // The spacing comes from a dimension resource and is applied through a vertical
            // MarginItemDecoration.
            val spaceDrawable = resources.getDimensionPixelSize(cool.blaster.R.dimen.streams_grid_item_space)
            addItemDecoration(MarginItemDecoration(spaceDrawable, isHorizontal = false))
        }

        // Swipe and the retry button both trigger the same refresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            viewModel.refresh()
        }
        requireView().findViewById<AppCompatButton>(R.id.retryBtn).setOnClickListener {
            viewModel.refresh()
        }

        requireView().findViewById<CommonStubView>(R.id.emptyStubView).button.setOnClickListenerWithLock {
            viewModel.onOpenCastingStreamClicked()
        }
        // Only the button is hidden when casting is unavailable; its click listener stays
        // attached.
        if (!AccountManager.isCastingAvailable) {
            requireView().findViewById<CommonStubView>(R.id.emptyStubView).button.isVisible = false
        }

        viewModel.openStreamViewingScreen.observe(this) { event ->
            addFragment(StreamPagerFragment.newInstance(event.user.id, event.preview))
        }
        viewModel.openScreenByUrl.observe(this) { url ->
            activity(context)?.openScreen(Uri.parse(url), true)
        }
        // Casting needs an authorized account, so otherwise the login screen is opened instead.
        viewModel.openStreamCastingScreen.observe(this) {
            if (AccountManager.isAuthorized()) {
                addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_LIVE))
            } else {
                addFragment(LoginFragment.newInstance())
            }
        }

        viewModel.isRefreshing.observe(this) { isRefreshing ->
            isRefreshing.apply {
                // Only false is applied. SwipeRefreshLayout shows its own spinner on a user swipe,
                // and this observer only clears it once refreshing ends.
                if (!this) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        }
        viewModel.isRefreshEnabled.observe(this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = it
        }
        viewModel.isLoading.observe(this) { loadingVisible ->
            requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = loadingVisible
        }
        viewModel.isErrorVisible.observe(this) { errorVisible ->
            requireView().findViewById<View>(R.id.errorStubView).isVisible = errorVisible
        }
        viewModel.isRetryLoading.observe(this) { retryLoadingVisible ->
            requireView().findViewById<ProgressBar>(R.id.retryProgress).isVisible = retryLoadingVisible
        }
        viewModel.isEmptyVisible.observe(this) { emptyVisible ->
            requireView().findViewById<CommonStubView>(R.id.emptyStubView).isVisible = emptyVisible
        }

        viewModel.data.observe(this) { data ->
            val items = buildList {
                add(StreamListItem.Header)
                if (!data.banners.isNullOrEmpty()) {
                    add(StreamListItem.Banners(data.banners))
                }
                data.streams?.let { streams ->
                    addAll(streams.map { StreamListItem.Item(it) })
                }
            }
            liveAdapter.setItems(items)
        }

        NotificationCenter.addObserver(this, NotificationCenter.topScrollLiveList)
    }

    override fun onResume() {
        super.onResume()
        // The view model is told about resume only when the page is visible to the user;
        // onToggleVisibleFragment covers a page that becomes visible later.
        if (isVisibleFragmentForUser) {
            viewModel.onResume()
        }
    }

    override fun onToggleVisibleFragment(newState: Boolean) {
        super.onToggleVisibleFragment(newState)
        // The empty stub's image animation runs only while this page is visible.
        requireView().findViewById<CommonStubView>(R.id.emptyStubView).playImageAnim(newState)
        if (newState) {
            viewModel.onResume()
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            // Scroll the list back to the top
            NotificationCenter.topScrollLiveList -> {
                requireView().findViewById<RecyclerView>(R.id.streamsRecyclerView)?.smoothScrollToPosition(0)
            }
        }
    }

    override fun onDestroyView() {
        // Unsubscribing here stops later top-scroll notifications from calling requireView on a
        // fragment whose view is gone.
        NotificationCenter.removeObserver(this, NotificationCenter.topScrollLiveList)
        super.onDestroyView()
    }

    companion object {

        private const val STREAMS_GRID_SPAN_COUNT = 2

        fun newInstance(tabPage: Int): StreamListFragment {
            val fragment = StreamListFragment()
            // The tab page index is stored in the fragment arguments through buildParams.
            fragment.arguments = buildParams(tabPage)
            return fragment
        }
    }
}
