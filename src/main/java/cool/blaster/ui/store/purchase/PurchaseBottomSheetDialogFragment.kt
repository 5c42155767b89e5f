/*
 * Shows a bottom sheet listing currency purchase options, with every piece of its UI driven by
 * LiveData from PurchaseViewModel. Item clicks, retry and exchange taps are passed to the view
 * model. Its observers then toggle the loading, error, content and retry views, update the
 * balance, close the sheet or open a web page for exchange. The companion show method keeps at
 * most one instance per fragment manager.
 */
package cool.blaster.ui.store.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cool.blaster.R
import cool.blaster.ui.store.WebViewFragment
import cool.blaster.util.addFragment
import cool.blaster.util.bottomSheetView
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast
import kotlinx.android.synthetic.main.dialog_puchase.view.*

class PurchaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private val viewModel by viewModels<PurchaseViewModel>()

    // Created lazily on first use in onViewCreated, and hands item clicks straight to the view
    // model's handler.
    private val purchasesAdapter by lazy {
        CurrencyPurchasesAdapter(viewModel::onPurchaseItemClicked)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_puchase, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.purchasesRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = purchasesAdapter
        }

        view.retryBtn.setOnClickListenerWithLock {
            viewModel.refresh()
        }

        view.exchangeView.setOnClickListenerWithLock {
            viewModel.onExchangeClicked()
        }

        // Null messages are ignored, so only non-null values produce a toast.
        viewModel.showErrorMsg.observe(this) { it?.let { message -> toast(message) } }
        viewModel.navigationBack.observe(this) {
            dismiss()
        }
        viewModel.isContentVisible.observe(this) {
            view.purchasesRecyclerView.visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.isLoading.observe(this) {
            view.progressBar.visibility = if (it) View.VISIBLE else View.GONE
            // Animates the sheet's layout change as the progress bar appears or disappears, but
            // only when the sheet view exists.
            bottomSheetView?.let(TransitionManager::beginDelayedTransition)
        }
        // Each emitted Boolean is passed directly to the view's isVisible setter.
        viewModel.isErrorVisible.observe(this, Observer(view.errorStubView::isVisible::set))
        viewModel.isRetryLoading.observe(this, Observer(view.retryProgress::isVisible::set))
        viewModel.balance.observe(this) {
            // The exchange entry shows only when the star value is above 1: a value of 2 shows it,
            // and a value of 1 hides it.
            if (it.star.value > 1) {
                view.exchangeView.visibility = View.VISIBLE
            } else {
                view.exchangeView.visibility = View.GONE
            }
            view.balanceView.bind(it.coin)
        }
        viewModel.openExchangeScreen.observe(this) {
            // The sheet is dismissed before the web fragment opens, and that fragment receives the
            // emitted value.
            dismiss()
            addFragment(context, WebViewFragment.newInstance(it))
        }

        viewModel.items.observe(this) {
            purchasesAdapter.setItems(it)
        }

        viewModel.isCloseable.observe(this) {
            // The view model decides whether back presses or outside taps can close the sheet.
            isCancelable = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        private val tag = PurchaseBottomSheetDialogFragment::class.simpleName

        fun show(manager: FragmentManager) {
            // Does nothing if a fragment with this tag is already attached, so repeated calls
            // never stack duplicate sheets.
            if (manager.findFragmentByTag(tag) == null) {
                PurchaseBottomSheetDialogFragment().show(manager, tag)
            }
        }
    }
}
