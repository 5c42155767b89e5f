/*
 * Shows the stream casting tutorial as a pager with one page per StreamCastTutorialStep. A
 * page-change callback switches the top icon between close and back and the button label between
 * continue and got-it. The next button and the back handler move the pager one page at a time, or
 * finish the screen at either end. Finishing from the last page records that the tutorial was
 * seen. The view model's LiveData drives the visibility of content, loading, error and retry
 * views.
 */
package cool.blaster.ui.stream.casting.tutorial

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.app.R as AppR
import cool.blaster.data.storage.StorageModule
import cool.blaster.ui.common.SimplePageTransformer
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.recyclerView
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight

class StreamCastTutorialFragment : Fragment() {
    private val viewModel: StreamCastTutorialViewModel by viewModels()
    private val stepAdapter: StreamCastTutorialAdapter by lazy {
        StreamCastTutorialAdapter()
    }

    override val swipeType: SwipeType get() = SwipeType.NONE
    override val enterAnimatorResId: Int get() = R.anim.screen_enter_non_swipe
    override val exitAnimatorResId: Int get() = R.anim.screen_exit_none_swipe

    override fun contentResId(): Int = R.layout.fragment_stream_cast_intro

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Sets the top padding to the callback's initial top padding plus the status bar height,
        // keeping content below the status bar.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.updatePadding(top = initialPadding.top + statusBarHeight)
        }

        // Every enum step is added in declaration order, so each page index equals that step's
        // ordinal.
        stepAdapter.setItems(StreamCastTutorialStep.values().toList())

        requireView().findViewById<AppCompatImageView>(AppR.id.closeOrBackIconImage)
            .setOnClickListenerWithLock {
                onBackPressed()
            }

        requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).apply {
            adapter = stepAdapter
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            recyclerView?.clipChildren = false
            setPageTransformer(SimplePageTransformer())
            // Page changes made by the next button or the back handler also arrive here, so the
            // icon and label follow every move.
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // On page 0, back finishes the screen, so the icon shows close; later pages
                    // step back, so it shows a back arrow.
                    if (isFirstStep()) {
                        requireView().findViewById<AppCompatImageView>(AppR.id.closeOrBackIconImage)
                            .setImageResource(R.drawable.ic_page_close)
                    } else {
                        requireView().findViewById<AppCompatImageView>(AppR.id.closeOrBackIconImage)
                            .setImageResource(R.drawable.ic_page_back)
                    }

                    // Pressing the button on the last page finishes the tutorial, so it reads
                    // got-it instead of continue.
                    if (isLastStep()) {
                        requireView().findViewById<Button>(AppR.id.nextButton)
                            .setText(R.string.general_gotit)
                    } else {
                        requireView().findViewById<Button>(AppR.id.nextButton)
                            .setText(R.string.general_continue)
                    }
                }
            })
        }

        requireView().findViewById<Button>(AppR.id.nextButton).setOnClickListenerWithLock {
            if (isLastStep()) {
                // The seen flag is set only when the user finishes from the last page; leaving
                // earlier through close or back does not set it.
                StorageModule.isStreamTutorialSeen.value = true
                finish()
            } else {
                requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).apply {
                    // The isLastStep check above keeps this from moving past the final page.
                    currentItem += 1
                }
            }
        }

        requireView().findViewById<AppCompatButton>(AppR.id.retryBtn).setOnClickListener {
            viewModel.refresh()
        }


        // The pager and the next button are shown or hidden together, so the button is never
        // visible without pages.
        viewModel.isContentVisible.observe(this) {
            requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).apply {
                visibility = if (it) View.VISIBLE else View.GONE
            }
            requireView().findViewById<Button>(AppR.id.nextButton).apply {
                visibility = if (it) View.VISIBLE else View.GONE
            }
        }

        viewModel.isLoading.observe(this) {
            requireView().findViewById<ProgressBar>(AppR.id.progressBar).isVisible = it
        }

        viewModel.isErrorVisible.observe(this) {
            requireView().findViewById<View>(AppR.id.errorStubView).isVisible = it
        }

        viewModel.isRetryLoading.observe(this) {
            requireView().findViewById<ProgressBar>(AppR.id.retryProgress).isVisible = it
        }
    }

    /**
     * Moves back one page, or finishes the screen on the first page; it returns false in both
     * cases.
     */
    override fun onBackPressed(): Boolean {
        if (isFirstStep()) {
            finish()
        } else {
            requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).apply {
                currentItem -= 1
            }
        }
        return false
    }

    private fun isFirstStep(): Boolean =
        requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).currentItem == 0

    private fun isLastStep(): Boolean =
        requireView().findViewById<ViewPager2>(AppR.id.stepViewPager).currentItem + 1 == stepAdapter.itemCount
}
