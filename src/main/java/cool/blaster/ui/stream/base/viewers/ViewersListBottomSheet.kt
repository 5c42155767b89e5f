/*
 * Shows a bottom sheet that lists a stream's viewers. newInstance stores the StreamData in the
 * arguments, and the view model factory reads it back with !!, so the sheet has to be created
 * through newInstance. Once the view exists, the recycler gets the adapter. The fragment then
 * observes the view model's data, and each emission rewrites both the title counter and the whole
 * list.
 */
package cool.blaster.ui.stream.base.viewers

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.ui.widget.bottom_sheet.BottomSheetFragment
import cool.blaster.util.Text
import cool.blaster.app.R as AppR

class ViewersListBottomSheet : BottomSheetFragment() {

    /**
     * The view model is scoped to this fragment's own viewModelStore. The custom factory passes
     * the stream argument into the constructor.
     */
    private val viewModel by createViewModelLazy(ViewersListViewModel::class, { viewModelStore }, {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return ViewersListViewModel(requireArguments().getParcelable<StreamData>(STREAM_KEY)!!) as T
            }
        }
    })
    /**
     * Tapping a viewer opens that viewer's mini profile, with the stream, on top of this sheet.
     */
    private val viewersAdapter = ViewersListAdapter { addFragment(MiniProfileBottomSheetFragment.newInstance(it, viewModel.stream)) }

    override fun contentResId(): Int = R.layout.dialog_stream_viewers

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)
        view.setLayerType(View.LAYER_TYPE_NONE, null)

        val recycler = requireView().findViewById<RecyclerView>(AppR.id.recycler)
        recycler.setLayerType(View.LAYER_TYPE_NONE, null)

        // With no item animator, replacing the list on each update shows no change animations.
        requireView().findViewById<RecyclerView>(AppR.id.recycler).itemAnimator = null
        requireView().findViewById<RecyclerView>(AppR.id.recycler).adapter = viewersAdapter

        viewModel.data.observe(this, Observer<StreamViewersData> { data ->
            updateViewersCounter(data.users.size + data.leads)
            // Each user's position is its index plus one, so the third user gets 3. A LeadsItem is
            // appended only when leads is above zero. The counter adds both, so 10 users and 5
            // leads show 15.
            viewersAdapter.setItems(data.users.mapIndexed { i, user -> StreamViewerListItem.UserItem(i + 1, user) } +
                    listOfNotNull(data.leads.takeIf { it > 0 }?.let { StreamViewerListItem.LeadsItem(it) }))
        })
    }

    /**
     * Writes the title, a space, and then the count coloured grey. The safe call skips the update
     * if the layout has no viewersCounter view.
     */
    private fun updateViewersCounter(count: Int) {
        requireView().findViewById<TextView>(AppR.id.viewersCounter)?.text = TextUtils.concat(
            getString(R.string.stream_viewers_title),
            " ",
            Text(count.toString()).color(Color.parseColor("#888888"))
        )
    }

    companion object {
        private const val STREAM_KEY = "stream"

        /**
         * This is the only place the stream is put under STREAM_KEY, which the view model factory
         * requires.
         */
        fun newInstance(stream: StreamData): ViewersListBottomSheet {
            return ViewersListBottomSheet().apply { arguments = bundleOf(STREAM_KEY to stream) }
        }
    }
}
