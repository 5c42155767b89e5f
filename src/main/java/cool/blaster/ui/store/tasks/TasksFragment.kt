/*
 * Shows the store's task list from TasksViewModel in a RecyclerView and tells the parent
 * fragment's StoreViewModel whether rows lie past the last fully visible one. Each data change
 * refills the adapter, then runs that check at once if the list is laid out, or after its next
 * layout pass otherwise.
 */
package cool.blaster.ui.store.tasks

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.ui.store.StoreViewModel
import cool.blaster.util.FixedFindPositionLinearLM

class TasksFragment : Fragment() {

    override fun contentResId() = cool.blaster.R.layout.layout_store_tasks_tab

    private val viewModel: TasksViewModel by viewModels()

    /**
     * Lazy, so viewModel is first read when onViewAvailable attaches the adapter; item clicks go
     * to TasksViewModel.onItemClicked.
     */
    internal val tasksAdapter by lazy {
        TasksAdapter(onItemClicks = viewModel::onItemClicked)
    }

    override val swipeType = SwipeType.NONE

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        val rView = requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView)
        rView.setHasFixedSize(true)

        rView.adapter = tasksAdapter
        rView.layoutManager = FixedFindPositionLinearLM(requireContext())

        // Observed with the fragment, not its view lifecycle, as owner; each emission replaces the
        // adapter's items and reruns the check.
        viewModel.data.observe(this) {
            tasksAdapter.setItems(it)

            parentFragment?.also {
                // Scoped to the parent fragment, so the store screen shares this instance; with no
                // parent the check is skipped.
                val storeViewModel = viewModels<StoreViewModel>(ownerProducer = { it }).value
                val tasksView = requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView)

                // Tells the store whether the task list has items below the last fully visible one
                when {
                    ViewCompat.isLaidOut(tasksView) && !tasksView.isLayoutRequested -> {
                        // Example: 5 items with last fully visible index 2 gives 2 < 4, true; an
                        // empty adapter gives 0 < -1, false, and a missing LinearLayoutManager
                        // counts as position 0.
                        storeViewModel.onTasksChanged(
                            requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView).let { recyclerView ->
                                val manager = recyclerView.layoutManager as? LinearLayoutManager
                                (manager?.findLastCompletelyVisibleItemPosition() ?: 0) < ((recyclerView.adapter?.itemCount ?: 0) - 1)
                            })
                    }
                    else -> {
                        // Before layout the visible positions are not yet settled, so the check
                        // waits for the next layout.
                        tasksView.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                changedView: View?,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // Removed first so this listener runs once; each later data change
                                // adds its own.
                                changedView!!.removeOnLayoutChangeListener(this)

                                val changed = requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView).let { recyclerView ->
                                    val manager = recyclerView.layoutManager as? LinearLayoutManager
                                    (manager?.findLastCompletelyVisibleItemPosition() ?: 0) < ((requireView().findViewById<RecyclerView>(R.id.tasksRecyclerView)
                                        .adapter?.itemCount ?: 0) - 1)
                                }

                                storeViewModel.onTasksChanged(changed)
                            }
                        })
                    }
                }
            }
        }
    }
}
