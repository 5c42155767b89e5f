/*
 * Shows a bottom sheet for sharing a stream: a paged list of share targets plus share and
 * third-party share buttons, all driven by StreamShareViewModel. The view model is built from the
 * StreamData that newInstance puts in the arguments, so the fragment has to be created through
 * newInstance. onViewAvailable binds each view to the view model's pagingLceController flags and
 * other LiveData, and sends item and button clicks back to the view model. onContentOffsetChanged
 * keeps the share button and fade view moving with the sheet, and finish events close it through
 * hide().
 */
package cool.blaster.ui.stream.base.share

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.R
import cool.blaster.app.ShareController
import cool.blaster.ui.common.list.EndlessRecyclerViewScrollListener
import cool.blaster.ui.widget.CommonStubView
import cool.blaster.ui.widget.bottom_sheet.BottomSheetFragment
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.inflate
import cool.blaster.util.radius
import kotlin.math.max

class StreamShareFragment : BottomSheetFragment() {

    private val viewModel: StreamShareViewModel by viewModels(factoryProducer = {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory runs on first access to viewModel, so the arguments must already
                // hold the stream; without it the !! throws.
                val stream = requireArguments().getParcelable<StreamData>(STREAM_ARG)!!
                return StreamShareViewModel(stream) as T
            }
        }
    })

    /**
     * The lazy block calls requireView(), so it may only run once the view exists; its first use
     * is setting the adapter in onViewAvailable.
     */
    private val shareAdapter by lazy {
        val footerView = requireView().inflate(cool.blaster.R.layout.item_paging_footer)
        StreamShareAdapter(footerView) {
            viewModel.onItemClicked(it)
        }
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_stream_share

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)

        // This sets the collapsed sheet height to 350dp, whatever the content height.
        bottomSheetBehavior.setPeekHeight(dp(350))
        requireView().findViewById<View>(R.id.shareThirdPartyButton).radius(dpF(8))

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.shareRecyclerView).apply {
            setHasFixedSize(true)
            // The controller's nextPage is passed as the callback, so scrolling the list can ask
            // for the next page.
            addOnScrollListener(
                EndlessRecyclerViewScrollListener(viewModel.pagingLceController::nextPage)
            )
            adapter = shareAdapter
        }

        requireView().findViewById<AppCompatButton>(R.id.retryBtn).setOnClickListener {
            viewModel.pagingLceController.refresh()
        }
        requireView().findViewById<Button>(R.id.shareButton).setOnClickListener {
            viewModel.onShareButtonClicked()
        }
        requireView().findViewById<View>(R.id.shareThirdPartyButton).setOnClickListener {
            viewModel.onShareThirdPartyButtonClicked()
        }

        // A safe call is used because the footer layout may not contain the progress bar, and then
        // nothing is toggled.
        viewModel.pagingLceController.pageIsLoading.observe(this) { pageIsLoading ->
            shareAdapter.footerView.findViewById<ProgressBar>(R.id.pagingFooterProgressBar)?.also {
                it.isVisible = pageIsLoading
            }
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        viewModel.pagingLceController.isLoading.observe(this) { isLoading ->
            progressBar.isVisible = isLoading
        }
        val retryProgress = requireView().findViewById<ProgressBar>(R.id.retryProgress)
        viewModel.pagingLceController.isRetryLoading.observe(this) { isRetryLoading ->
            retryProgress.isVisible = isRetryLoading
        }
        val emptyStubView = requireView().findViewById<CommonStubView>(R.id.emptyStubView)
        viewModel.pagingLceController.isEmptyVisible.observe(this) { isEmptyVisible ->
            emptyStubView.isVisible = isEmptyVisible
        }
        val errorStubView = requireView().findViewById<View>(R.id.errorStubView)
        viewModel.pagingLceController.isErrorVisible.observe(this) { isErrorVisible ->
            errorStubView.isVisible = isErrorVisible
        }
        viewModel.pagingLceController.isContentVisible.observe(this) { isContentVisible ->
            recyclerView.isVisible = isContentVisible
        }
        viewModel.items.observe(this) {
            shareAdapter.setItems(it)
        }
        // There are up to three icon slots; getOrNull returns null for missing entries, so a list
        // with one entry shows the first icon and hides the other two.
        viewModel.thirdPartyIconsRes.observe(this) { iconsRes ->
            requireView().findViewById<AppCompatImageView>(R.id.shareThirdPartyIcon1).setIconOrGone(
                iconsRes.getOrNull(0)
            )
            requireView().findViewById<AppCompatImageView>(R.id.shareThirdPartyIcon2).setIconOrGone(
                iconsRes.getOrNull(1)
            )
            requireView().findViewById<AppCompatImageView>(R.id.shareThirdPartyIcon3).setIconOrGone(
                iconsRes.getOrNull(2)
            )
        }
        val shareButton = requireView().findViewById<Button>(R.id.shareButton)
        viewModel.isShareButtonVisible.observe(this) { isShareButtonVisible ->
            shareButton.isVisible = isShareButtonVisible
        }
        val fadeOutView = requireView().findViewById<View>(R.id.fadeOutView)
        // The fade view follows the same flag as the share button, so the two always show and hide
        // together.
        viewModel.isShareButtonVisible.observe(this) { isShareButtonVisible ->
            fadeOutView.isVisible = isShareButtonVisible
        }

        viewModel.showSharePopup.observe(this) { openAppModel ->
            ShareController.shareStream(context, openAppModel)
        }
        viewModel.finish.observe(this) {
            hide()
        }
    }

    /**
     * The share button and fade view move with the sheet offset but are clamped from below at
     * topOffset. For example, with a root height of 1000px, a button height of 100px and dp(80)
     * equal to 160px, topOffset is -1000+100+160 = -740. An offset of -200 gives -200, while an
     * offset of -900 is clamped to -740.
     */
    override fun onContentOffsetChanged(offset: Int) {
        val root = requireView().findViewById<ConstraintLayout>(R.id.shareRoot)
        val topOffset =
            -root.measuredHeight + requireView().findViewById<Button>(R.id.shareButton).measuredHeight + dp(
                80
            )
        with(requireView().findViewById<Button>(R.id.shareButton)) {
            translationY = max(offset, topOffset).toFloat()
        }
        with(requireView().findViewById<View>(R.id.fadeOutView)) {
            translationY = max(offset, topOffset).toFloat()
        }
    }

    // A null or -1 resource means there is no icon, so the view is hidden
    fun ImageView.setIconOrGone(iconRes: Int?) {
        visibility = if (iconRes == null || iconRes == -1) View.GONE else View.VISIBLE
        if (iconRes != null) {
            setImageResource(iconRes)
        }
    }

    companion object {

        private const val STREAM_ARG = "stream"

        /**
         * The stream is stored under STREAM_ARG, which is the key the view model factory reads
         * back.
         */
        fun newInstance(stream: StreamData) = StreamShareFragment().apply {
            arguments = bundleOf(STREAM_ARG to stream)
        }
    }
}
