/*
 * Shows the store's product list in a RecyclerView and tells the parent store screen whether the
 * list runs past what fits on screen. ProductsViewModel supplies the product data and a signal
 * that makes the host activity show its hyper blaster dialog. Each data update refills the adapter
 * and then reports to a StoreViewModel scoped to the parent fragment. That report is sent at once
 * if the list is already laid out, or after its next layout pass if not.
 */
package cool.blaster.ui.store.products

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import cool.blaster.app.Fragment
import cool.blaster.ui.store.StoreViewModel
import cool.blaster.util.FixedFindPositionLinearLM
import cool.blaster.util.activity
import kotlinx.android.synthetic.main.layout_store_products_tab.*

class ProductsFragment : Fragment() {

    private val viewModel: ProductsViewModel by viewModels()

    // Created on first access, once per fragment instance; premium price taps go straight to the
    // view model.
    internal val productsAdapter by lazy {
        ProductsAdapter(
            onPremiumPriceClicks = viewModel::onPremiumPriceClicked
        )
    }

    override fun contentResId(): Int = cool.blaster.R.layout.layout_store_products_tab

    override val swipeType: SwipeType
        get() = SwipeType.NONE

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {

        productsRecyclerView.run {
            // Adapter changes never resize the RecyclerView itself, so item updates skip a full
            // re-measure.
            setHasFixedSize(true)
            adapter = productsAdapter
            layoutManager = FixedFindPositionLinearLM(requireContext())
        }

        viewModel.showHyperBlasterDialog.observe(
            viewLifecycleOwner, Observer {
                activity(context)?.showHyperBlasterDialog()
            }
        )

        viewModel.data.observe(
            viewLifecycleOwner, Observer {
                productsAdapter.setItems(it)

                // Passing the parent as owner makes this StoreViewModel the same instance the
                // parent uses; without a parent nothing is reported.
                parentFragment?.let { fragment ->
                    val model = viewModels<StoreViewModel>({ fragment }).value

                    // Tells the store whether more products exist past the last fully visible one
                    productsRecyclerView.let { recyclerView ->
                        if(!ViewCompat.isLaidOut(recyclerView) || recyclerView.isLayoutRequested) {
                            recyclerView.addOnLayoutChangeListener(object: View.OnLayoutChangeListener{
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    // Removed first so each data update reports exactly once
                                    // instead of piling up listeners.
                                    v.removeOnLayoutChangeListener(this)
                                    val newRecyclerView = productsRecyclerView
                                    val lastItem =
                                        (newRecyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0
                                    val itemCount = newRecyclerView.adapter?.itemCount ?: 0
                                    // With 10 items and index 4 the last fully visible, 4 < 9
                                    // reports true; with all 10 visible, 9 < 9 reports false.
                                    model.onProductsChanged(lastItem < itemCount - 1)
                                }

                            })
                        }
                        else {
                            val lastItem = (recyclerView.layoutManager as? LinearLayoutManager)
                                ?.findLastCompletelyVisibleItemPosition()
                                ?: 0
                            val itemCount = recyclerView.adapter?.itemCount ?: 0
                            model.onProductsChanged(lastItem < itemCount - 1)
                        }
                    }

                }
            }
        )

    }

}
