/*
 * Shows a stream's gift store as a bottom sheet whose list, balance, send button and combo button
 * are all driven by GiftsStoreViewModel LiveData wired up in onViewCreated. The view model is
 * built lazily from the fragment arguments, so newInstance must supply them before the view model
 * is first used. Gift items are split across ViewPager2 pages of GIFTS_PAGE_SPAN_COUNT by
 * GIFTS_PAGE_ROW_COUNT cells. The dialog reports its visible height in pixels through
 * onSlideOffsetChanges while sliding, once before first draw and as 0 on dismiss. When a combo is
 * sent, a BASIC-style gift icon is animated from the combo button towards a view supplied by the
 * caller.
 */
package cool.blaster.ui.stream.base.gifts.store

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.app.R
import cool.blaster.ui.store.purchase.PurchaseBottomSheetDialogFragment
import cool.blaster.ui.stream.base.gifts.combo.GiftComboButton
import cool.blaster.ui.stream.base.gifts.combo.GiftFlyingView
import cool.blaster.ui.stream.base.gifts.store.pages.GiftsPageAdapter
import cool.blaster.ui.widget.UserBalanceView
import cool.blaster.util.AmountIconFetcher
import cool.blaster.util.bottomSheetView
import cool.blaster.util.combineLiveData
import cool.blaster.util.dp
import cool.blaster.util.plus
import cool.blaster.util.getPositionOnWindow
import cool.blaster.util.recyclerView
import cool.blaster.util.reverse
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.span
import cool.blaster.util.toast

import kotlin.math.absoluteValue

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class GiftsStoreBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set only by newInstance; while it is null or returns null, flyGiftCombo starts no animation.
     */
    private var findMyGiftComboCountView: ((gitId: String) -> View?)? = null
    private var dismissListener: (() -> Unit)? = null
    /**
     * Receives a height in pixels, not a slide fraction: the sheet height while sliding or at
     * first draw, and 0 on dismiss.
     */
    internal var onSlideOffsetChanges: ((heightPixel: Int) -> Unit)? = null

    private val giftsPageAdapter by lazy {
        GiftsPageAdapter(
            rowCount = GIFTS_PAGE_ROW_COUNT,
            spanCount = GIFTS_PAGE_SPAN_COUNT,
            onItemClicks = {
                viewModel.onItemClicked(it)
            }
        )
    }

    private val viewModel: GiftsStoreViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // A missing or null select_gift_id reads back as 0, which takeIf turns into null;
                // for example newInstance with selectGiftId = null yields selectedGiftId = null.
                val args = requireArguments()
                return GiftsStoreViewModel(
                    streamId = args.getLong(STREAM_ID_ARG),
                    openedByCaster = args.getBoolean(IS_OPENED_BY_CASTER),
                    selectedGiftId = args.getLong(SELECT_GIFT_ID_ARG).takeIf { it != 0L }
                ) as T
            }
        }
    }

    fun show(manager: FragmentManager) {
        // The class-name tag lets a second call find the sheet already added and skip showing a
        // duplicate.
        if (manager.findFragmentByTag(GiftsStoreBottomSheetDialogFragment::class.simpleName) == null) {
            super.show(manager, GiftsStoreBottomSheetDialogFragment::class.simpleName)
        }
    }

    fun doOnSlideOffsetChanges(onSlideOffsetChanges: ((heightPixel: Int) -> Unit)) {
        this.onSlideOffsetChanges = onSlideOffsetChanges
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a frameless style with the transparent bottom-sheet theme.
        setStyle(STYLE_NO_FRAME, cool.blaster.R.style.BottomSheet_Transparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(cool.blaster.R.layout.dialog_gifts_store, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The combo button shares the view model's controller, whose onComboSent is observed at
        // the end of this method to start the flying animation.
        requireView().findViewById<GiftComboButton>(R.id.giftComboButton)
            .bindController(owner = this, viewModel.comboButtonViewController)

        requireView().findViewById<ViewPager2>(R.id.giftsViewPager).apply {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            adapter = giftsPageAdapter
        }

        requireView().findViewById<ScrollingPagerIndicator>(R.id.giftsPagerIndicator).attachToPager(
            requireView().findViewById<ViewPager2>(R.id.giftsViewPager)
        )

        requireView().findViewById<AppCompatButton>(R.id.retryBtn).setOnClickListenerWithLock {
            viewModel.refresh()
        }

        requireView().findViewById<View>(R.id.sendButtonLayout).setOnClickListener {
            viewModel.onSendButtonClicked()
        }

        requireView().findViewById<UserBalanceView>(R.id.balanceView).setOnClickListenerWithLock {
            viewModel.onBalanceClicked()
        }

        viewModel.showErrorMsg.observe(this) { it?.let { message -> toast(message) } }
        viewModel.isCloseable.observe(this) {
            isCancelable = it
        }
        viewModel.dismiss.observe(this) {
            dismiss()
        }

        // The caster case is checked first, so a caster sees the own-stream text even when the
        // selected gift is priced in stars.
        combineLiveData(viewModel.selectedItem, viewModel.isOpenedByCaster) { selectedItem, isOpenedByCaster ->
            when {
                isOpenedByCaster -> resources.getString(cool.blaster.R.string.streams_gifts_desc_own)
                selectedItem.price.isStar() -> {
                    val iconSpan = AmountIconFetcher.fetch(requireContext(), selectedItem.price).span(
                        dp(10),
                        dp(10),
                        padding = " "
                    )
                    // Builds a fixed text prefix, then a 10dp amount icon padded by a space, then
                    // the priceTo value as text.
                    SpannableString.valueOf("Ведущий получит ") + (iconSpan + selectedItem.priceTo.value.toString())
                }

                else -> resources.getString(cool.blaster.R.string.streams_gifts_desc)
            }
        }.observe(this) {
            requireView().findViewById<TextView>(R.id.descriptionText).text = it
        }

        viewModel.openPurchaseDialog.observe(this) {
            PurchaseBottomSheetDialogFragment.show(childFragmentManager)
        }

        // beginDelayedTransition runs after the visibility change, so the transition captures it
        // on the next layout pass.
        viewModel.isLoading.observe(this) { isLoading ->
            requireView().findViewById<View>(R.id.progressBar).isVisible = isLoading
            bottomSheetView?.let {
                TransitionManager.beginDelayedTransition(it)
            }
        }

        viewModel.isErrorVisible.observe(this, requireView().findViewById<View>(R.id.errorStubView)::isVisible::set)
        viewModel.isRetryLoading.observe(this, requireView().findViewById<ProgressBar>(R.id.retryProgress)::isVisible::set)
        // Observed twice on purpose: while sending, the progress bar is shown and the button text
        // hidden, and the reverse otherwise.
        viewModel.sendLoadingVisible.observe(this, requireView().findViewById<ProgressBar>(R.id.sendProgressBar)::isVisible::set)
        viewModel.sendLoadingVisible.observe(this) {
            requireView().findViewById<View>(R.id.sendButtonText).isVisible = !it
        }

        viewModel.items.observe(this) { items ->
            giftsPageAdapter.setItemsAllPages(items)
            // Page index is the item position divided by 8 cells per page: position 9 gives page
            // 1. With no selected item indexOfFirst returns -1, and -1 / 8 truncates to 0, so the
            // first page is shown.
            val selectedPos = items.indexOfFirst { it.isSelected }
            // Posting defers the page change until after the adapter has taken the new items.
            requireView().findViewById<ViewPager2>(R.id.giftsViewPager).post {
                requireView().findViewById<ViewPager2>(R.id.giftsViewPager)?.setCurrentItem(selectedPos / (GIFTS_PAGE_SPAN_COUNT * GIFTS_PAGE_ROW_COUNT), false)
            }
        }

        viewModel.balanceAmount.observe(this, requireView().findViewById<UserBalanceView>(R.id.balanceView)::bind)
        viewModel.balanceTopUpVisible.observe(this, requireView().findViewById<UserBalanceView>(R.id.balanceView)::setTopUpIconVisible)

        // Reads the current value once rather than observing, so a null value at this point leaves
        // the caster-only changes unapplied; the sendButtonVisible and comboButtonVisible
        // observers below also set visibility of two of these views whenever they emit.
        if (viewModel.isOpenedByCaster.value == true) {
            requireView().findViewById<UserBalanceView>(R.id.balanceView).isVisible = false
            requireView().findViewById<View>(R.id.sendButtonLayout).isVisible = false
            requireView().findViewById<GiftComboButton>(R.id.giftComboButton).isVisible = false
            requireView().findViewById<TextView>(R.id.titleText).setText(cool.blaster.R.string.streams_gifts_title_own)
        }

        viewModel.sendButtonEnabled.observe(this, requireView().findViewById<View>(R.id.sendButtonLayout)::setEnabled)
        viewModel.sendButtonVisible.observe(this, requireView().findViewById<View>(R.id.sendButtonLayout)::isVisible::set)
        viewModel.comboButtonVisible.observe(this, requireView().findViewById<GiftComboButton>(R.id.giftComboButton)::show)
        viewModel.comboButtonViewController.onComboSent.observe(this, ::flyGiftCombo)
    }

    private fun flyGiftCombo(data: StreamGiftData) {
        // Without the sheet view or its ViewGroup parent there is nothing to position the
        // animation against, so the call ends silently.
        val bottomSheetView = bottomSheetView ?: return
        (bottomSheetView.parent as? ViewGroup)?.let { parent ->
            if (data.style == GiftStyle.BASIC) {
                val fromView = findMyGiftComboCountView?.invoke(data.id)

                requireView().findViewById<GiftFlyingView>(R.id.giftFlyingView)?.let { giftFlyingView ->
                    if (fromView != null) {
                        // Start rectangle is the combo button's drawing rect translated into the
                        // bottom sheet's coordinate space.
                        val from = Rect().also {
                            requireView().findViewById<GiftComboButton>(R.id.giftComboButton).getDrawingRect(it)
                            bottomSheetView.offsetDescendantRectToMyCoords(
                                requireView().findViewById<GiftComboButton>(R.id.giftComboButton),
                                it
                            )
                        }
                        // End rectangle takes its left edge from fromView's window position and
                        // places top and bottom on the same line, fromView's height above
                        // giftFlyingView's y: with y = 600 and height 40 both are 560, and left
                        // 120 gives right = 120 plus fromView's width.
                        val to = Rect().also {
                            it.left = fromView.getPositionOnWindow().first.toInt()
                            it.top = giftFlyingView.y.toInt() - fromView.measuredHeight
                            it.right = it.left + fromView.measuredWidth
                            it.bottom = giftFlyingView.y.toInt() - fromView.measuredHeight
                        }
                        requireView().findViewById<GiftFlyingView>(R.id.giftFlyingView)?.sendGift(data.iconUrl, from, to)
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Reports measuredHeight scaled by a factor from the absolute slide offset; a NaN
                // factor is replaced by 1 so the full height is sent, for example 800 px.
                onSlideOffsetChanges?.invoke((bottomSheet.measuredHeight * slideOffset.absoluteValue.reverse().let { if (it.isNaN()) 1f else it }).toInt())
            }
        })

        // Runs once the dialog is shown, when the sheet's parent has been measured.
        dialog.setOnShowListener {
            val bottomSheet = bottomSheetView ?: return@setOnShowListener
            val parent = bottomSheet.parent as? ViewGroup ?: return@setOnShowListener
            // Setting peek height to the parent's full height opens the sheet at its complete
            // height rather than a partial peek.
            dialog.behavior.peekHeight = parent.measuredHeight
            // Turning off clipping on both sheet and parent lets children draw outside their
            // bounds.
            parent.clipChildren = false
            bottomSheet.clipChildren = false
            // Sends the initial height once before the first draw, since onSlide fires only when
            // the sheet moves.
            bottomSheet.doOnPreDraw {
                onSlideOffsetChanges?.invoke(it.measuredHeight)
            }
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reports 0 first so the listener sees the sheet as gone before the dismiss callback and
        // the base dismissal run.
        onSlideOffsetChanges?.invoke(0)
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val STREAM_ID_ARG = "stream_id"
        private const val IS_OPENED_BY_CASTER = "is_opened_by_caster"
        private const val SELECT_GIFT_ID_ARG = "select_gift_id"

        /**
         * Four columns by two rows gives 8 gifts per page, the divisor used for selecting the page
         * of the chosen item.
         */
        private const val GIFTS_PAGE_SPAN_COUNT = 4
        private const val GIFTS_PAGE_ROW_COUNT = 2

        fun newInstance(
            streamId: Long,
            isOpenedByCaster: Boolean,
            selectGiftId: Long? = null,
            dismissListener: (() -> Unit)? = null,
            findMyGiftComboCountView: ((gitId: String) -> View?)? = null
        ): GiftsStoreBottomSheetDialogFragment {
            // Callbacks go into plain fields while the ids go into arguments, which the view model
            // factory reads with the keys above.
            return GiftsStoreBottomSheetDialogFragment().apply {
                this.findMyGiftComboCountView = findMyGiftComboCountView
                this.dismissListener = dismissListener
                arguments = bundleOf(
                    STREAM_ID_ARG to streamId,
                    IS_OPENED_BY_CASTER to isOpenedByCaster,
                    SELECT_GIFT_ID_ARG to selectGiftId,
                )
            }
        }
    }
}
