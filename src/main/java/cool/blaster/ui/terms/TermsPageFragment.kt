/*
 * Shows one legal page, chosen by a string resource id passed through newInstance, and binds it to
 * a TermsViewModel. The same id picks the page title, the data the view model loads, and the label
 * of the button that leads to the next page. Once the view exists, onViewAvailable wires retry,
 * sets the title and button, then observes the view model's content and its loading, retry and
 * error flags, toggling the matching views.
 */
package cool.blaster.ui.terms

import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.util.fromHtml
import cool.blaster.util.setOnClickListenerWithLock

import kotlinx.android.synthetic.main.fragment_terms_page.view.*

class TermsPageFragment : Fragment {

    // The no-argument constructor lets the framework re-create the fragment, with the page id then
    // read back from the saved arguments bundle.
    constructor()

    private val pageResId: Int by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt(PAGE_KEY)
    }

    // The factory runs only when no TermsViewModel exists yet for this fragment, so the load is
    // not started again on a configuration change.
    val viewModel by viewModels<TermsViewModel> {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return TermsViewModel(requireArguments().getInt(PAGE_KEY)) as T
            }
        }
    }

    // Read when the button is tapped, so a restored page gets it after its view is created.
    var onCtaClickListener: View.OnClickListener? = null

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.NONE

    override fun contentResId(): Int = R.layout.fragment_terms_page

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        requireView().retryBtn.setOnClickListenerWithLock { viewModel.refresh() }

        requireView().page.setTitleText(getString(pageResId))

        // Pages chain privacy to community to terms: on privacy the button names community, on
        // community or any other id it names terms, and terms, the last page, hides the button.
        if (pageResId == R.string.terms_terms) {
            requireView().page.ctaBtn.visibility = View.GONE
        } else {
            requireView().page.setCtaBtn(
                    when (pageResId) {
                        R.string.terms_privacy -> R.string.terms_community
                        else -> R.string.terms_terms
                    },
                    View.OnClickListener { onCtaClickListener?.onClick(it) }
            )
        }

        viewModel.data.observe(this) { data ->
            requireView().page.textView.text = fromHtml(data.html)
        }
        viewModel.isLoading.observe(this, requireView().progressBar::isVisible::set)
        viewModel.isRetryLoading.observe(this) { retryLoading ->
            requireView().retryProgress.isVisible = retryLoading
        }
        viewModel.isContentVisible.observe(this, requireView().page::isVisible::set)
        viewModel.isErrorVisible.observe(this, requireView().itemError::isVisible::set)
    }

    companion object {
        private const val PAGE_KEY = "page_key"

        fun newInstance(@StringRes pageResId: Int): TermsPageFragment = TermsPageFragment().apply {
            arguments = bundleOf(PAGE_KEY to pageResId)
        }
    }
}
