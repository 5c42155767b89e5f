/*
 * Shows the chat dialog list held by MessagesController, with pull-to-refresh, paging on scroll,
 * and stub views for the logged-out and empty states. onViewAvailable sets up the recycler, the
 * swipe refresh and the view-model observers, and registers five NotificationCenter observers that
 * onDestroyView removes again. Those notifications either rerun updateState, which picks between
 * the progress bar, the list and the empty stub, or scroll the list to the top. Downward scrolling
 * posts loadMoreRunnable, which asks MessagesController for more rows near the end, and visibility
 * changes are forwarded to the adapter as resume or pause events.
 */
package cool.blaster.ui.dialogs

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cool.blaster.app.AppFragmentPage
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.im.MessagesController
import cool.blaster.im.MessagesDatabase
import cool.blaster.ui.adapter.DialogsAdapter
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.widget.CommonStubView
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.addFragment
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.setOnClickListenerWithLock

class DialogsFragment : AppFragmentPage(), NotificationCenter.NotificationCenterDelegate, Fragment.IgnoreIsFakeBars {

    private val dialogsAdapter = DialogsAdapter()
    private val viewModel by viewModels<DialogsViewModel>()

    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)
        // Counts as visible only when this page is visible and its parent is a Fragment whose
        // isLastFragment is true; any other parent gives false.
        val isVisible = visible && (parentFragment as? Fragment)?.isLastFragment() ?: false
        requireView().findViewById<CommonStubView>(R.id.noLoginStubView)?.playImageAnim(isVisible)

        if (isVisible) {
            dialogsAdapter.onStateChanged(viewLifecycleOwner, Lifecycle.Event.ON_RESUME)
        } else {
            dialogsAdapter.onStateChanged(viewLifecycleOwner, Lifecycle.Event.ON_PAUSE)
        }
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding is built from the initial top padding rather than the current one, so each
        // inset pass sets the same value instead of adding the status bar height again.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.setPadding(
                view.paddingLeft,
                initialPadding.top + getStatusBarHeight(),
                view.paddingRight,
                view.paddingBottom
            )
        }

        val dialogsRecycler: RecyclerListView = requireView().findViewById(R.id.dialogsRecycler)
        val homeTabHeight = resources.getDimensionPixelSize(cool.blaster.R.dimen.home_tabs_height)
        // Bottom padding equal to the home tabs height leaves room after the last row at the end
        // of the list.
        dialogsRecycler.setPadding(
            dialogsRecycler.paddingLeft,
            dialogsRecycler.paddingTop,
            dialogsRecycler.paddingRight,
            homeTabHeight
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(cool.blaster.R.color.style_color)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is switched on here; updateState switches it off once MessagesController
            // reports it is no longer loading.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            MessagesController.updateDialogs()
        }

        dialogsRecycler.setHasFixedSize(true)
        dialogsRecycler.setVerticalManger()
        dialogsRecycler.adapter = dialogsAdapter
        dialogsRecycler.itemAnimator = null
        dialogsRecycler.setOnItemClickListener { _, pos ->
            if (pos == 0 || MessagesController.dialogsSize() == 0) {
                return@setOnItemClickListener
            }

            val dialog = MessagesController.getDialog(pos - 1) ?: return@setOnItemClickListener

            // The database count is lowered by one per opened dialog that has unread messages,
            // however many unread messages it holds.
            if (dialog.unreadCount > 0) {
                MessagesDatabase.minusUnreadDialog()
            }

            addFragment(dialogsRecycler, ChatFragment.newInstance(dialog.user.id, dialog.user))
        }
        dialogsRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger loading. Removing the pending runnable before
                // reposting means a burst of scroll events leads to a single check, 16 ms after
                // the last one.
                if (dy > 0) {
                    recyclerView.handler?.removeCallbacks(loadMoreRunnable)
                    recyclerView.postDelayed(loadMoreRunnable, 16L)
                }
            }
        })

        // These registrations must match the removals in onDestroyView, or the NotificationCenter
        // keeps calling into a fragment whose view is gone.
        NotificationCenter.addObserver(this, NotificationCenter.imEngineState)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterInserted)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterRemoved)
        NotificationCenter.addObserver(this, NotificationCenter.tabTo)
        NotificationCenter.addObserver(this, NotificationCenter.topScrollDialogs)
        updateState()

        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed.
        viewModel.contentVisible.observe(viewLifecycleOwner) {
            swipeRefresh.isVisible = it
        }

        val noLoginStubView = requireView().findViewById<CommonStubView>(R.id.noLoginStubView)
        viewModel.noLoginStubVisible.observe(viewLifecycleOwner) {
            noLoginStubView.isVisible = it
        }

        requireView().findViewById<CommonStubView>(R.id.noLoginStubView).button.setOnClickListenerWithLock {
            addFragment(LoginFragment.newInstance())
        }
    }

    // Requests more dialogs once the list is scrolled close to its end.
    private val loadMoreRunnable = Runnable {
        // The layout manager is looked up on each run; if the recycler or a LinearLayoutManager is
        // not found, nothing is loaded.
        val linerManger = requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler)?.layoutManager as? LinearLayoutManager
            ?: return@Runnable

        // Skipping while a load is running keeps a second request from starting for the same page.
        if (MessagesController.isLoading()) {
            return@Runnable
        }

        // Any exception from the position check or the load call is caught and dropped.
        runCatching {
            val totalItemCount = linerManger.itemCount
            // Loads when five or fewer items remain after the last visible one: itemCount 40 with
            // last visible position 36 gives 4, so load(39) is called.
            if (5 >= (totalItemCount - linerManger.findLastVisibleItemPosition())) {
                MessagesController.load(totalItemCount - 1)
            }
        }
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this, NotificationCenter.imEngineState)
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterInserted)
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterRemoved)
        NotificationCenter.removeObserver(this, NotificationCenter.tabTo)
        NotificationCenter.removeObserver(this, NotificationCenter.topScrollDialogs)
        // Observers are removed before super tears the view down.
        super.onDestroyView()
    }

    /**
     * Called by NotificationCenter for the five ids registered in onViewAvailable.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.imEngineState
            || id == NotificationCenter.dialogsAdapterInserted
            || id == NotificationCenter.dialogsAdapterRemoved
        ) {
            updateState()
        } else if (id == NotificationCenter.tabTo) {
            // The first argument is cast to Int, and tab index 2 scrolls this list back to the
            // top.
            val tab = args[0] as Int
            if (tab == 2) {
                requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler)?.smoothScrollToPosition(0)
            }
        } else if (id == NotificationCenter.topScrollDialogs) {
            requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler)?.smoothScrollToPosition(0)
        }
    }

    /**
     * When there are no dialogs and a load is running, only the progress bar shows. In every other
     * case the list shows and the progress bar is hidden.
     */
    private fun updateState() {
        if (MessagesController.dialogsSize() == 0 && MessagesController.isLoading()) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = true
            requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler).isGone = true
        } else if (MessagesController.dialogsSize() == 0) {
            requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler).isVisible = true
            requireView().findViewById<ProgressBar>(R.id.progressBar).isGone = true
        } else {
            requireView().findViewById<RecyclerListView>(R.id.dialogsRecycler).isVisible = true
            requireView().findViewById<ProgressBar>(R.id.progressBar).isGone = true
        }

        // The empty-chat stub shows only when nothing is loading and there are no dialogs.
        requireView().findViewById<CommonStubView>(R.id.emptyChatStubView).isGone =
            MessagesController.isLoading() || MessagesController.dialogsSize() > 0

        // The recycler is disabled while it has no dialogs.
        requireView().findViewById<ViewGroup>(R.id.dialogsRecycler)?.isEnabled =
            MessagesController.dialogsSize() > 0

        // The refresh spinner stays on until loading has finished.
        if (!MessagesController.isLoading()) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_dialogs

    companion object {

        /**
         * planNumber goes into the fragment arguments through AppFragmentPage.buildParams.
         */
        fun newInstance(planNumber: Int): DialogsFragment = DialogsFragment().apply {
            arguments = AppFragmentPage.buildParams(planNumber)
        }
    }

}
