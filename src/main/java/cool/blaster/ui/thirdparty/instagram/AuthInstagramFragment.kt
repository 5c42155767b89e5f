/*
 * Runs the Instagram login flow inside an in-app web view. On view creation it fills the toolbar
 * with a loading title and a fixed lock-icon address, clears cookies, wires the progress bar to
 * the web view's load progress, and then executes the OAuth request. The URL that request returns
 * is loaded into the web view. Navigation to a `blaster` scheme URL whose host contains
 * `instagram-auth-success` closes the screen. A failed request shows a toast chosen by HTTP code
 * and also closes the screen.
 */
package cool.blaster.ui.thirdparty.instagram

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.animation.ObjectAnimator
import cool.blaster.R
import cool.blaster.api.method.ProfileInstagramOAuthRequest
import cool.blaster.app.Fragment
import cool.blaster.util.activity
import cool.blaster.util.toast
import kotlinx.android.synthetic.main.fragment_auth_instagram.view.*

class AuthInstagramFragment : Fragment() {

    override val swipeType: SwipeType get() = SwipeType.LEFT

    // A single request per fragment instance, executed once each time the view becomes available.
    private val profileInstagramOAuthRequest = ProfileInstagramOAuthRequest()

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        // Only the first of the three leading spaces is covered by the icon span, so the other two
        // act as a gap before the text. The subtitle stays this fixed text whatever page is
        // loaded.
        val fakeAddressSpannable = SpannableString("   instagram.com")
        val iconHttps = getDrawable(R.drawable.ic_webview_https)
        // An ImageSpan draws its drawable at the drawable's bounds, which start at zero size, so
        // without this the icon would not show.
        iconHttps.setBounds(0, 0, iconHttps.intrinsicWidth, iconHttps.intrinsicHeight)
        fakeAddressSpannable.setSpan(ImageSpan(iconHttps, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().toolbar.apply {
            setTitle(R.string.general_loading)
            setSubtitle(fakeAddressSpannable)
            setNavigationIcon(R.drawable.ic_page_close)
            setTitleColorRes(R.color.title)
            setGravity(0x0011)
        }

        /** Clear cookies */
        CookieManager.getInstance().removeAllCookies {}

        /** web view */
        requireView().webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Animates from the bar's current value to the new one rather than jumping.
                    ObjectAnimator.ofInt(requireView().progressBar, "progress", newProgress).also {
                        it.start()
                    }

                    /** Hide the progress bar shortly after loading completes */
                    if (newProgress == 100 && requireView().progressBar.visibility == View.VISIBLE) {
                        requireView().progressBar.also {
                            it.postDelayed({
                                // The delay of DELAY_HIDE_PROGRESS (500 ms) lets the full bar be
                                // seen before it disappears.
                                it.visibility = View.GONE
                            }, DELAY_HIDE_PROGRESS)
                        }
                    }
                }
            }

            /** Intercept the auth callback */
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Switches from the indeterminate state set at startup to real percentage
                    // progress.
                    requireView().progressBar?.isIndeterminate = false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Pages without an HTML title leave the toolbar showing the loading text or
                    // the previous title.
                    if (!view?.title.isNullOrEmpty()) {
                        requireView().toolbar?.setTitle(view?.title ?: "")
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                    request?.url?.let {
                        if (it.scheme == "blaster" && it.host.orEmpty().contains("instagram-auth-success")) {
                            activity(context)?.onBackPressed()
                            return true
                        }

                        /** Load any other link in this web view */
                        requireView().webView?.loadUrl(it.toString())
                    }
                    return false
                }
            }
        }

        /** Indeterminate until the first page starts */
        requireView().progressBar.also {
            it.isIndeterminate = true
        }

        /** Fetch */
        profileInstagramOAuthRequest.executeUI { result, error ->
            if (!result.isNullOrEmpty()) {
                // A non-empty result is taken as the login page URL, and the early return skips
                // the error path.
                requireView().webView?.loadUrl(result.toString())
                return@executeUI
            }

            /** Error */
            if (error != null && error.httpCode >= 500) {
                // Errors with HTTP code 500 or above get this message. Any other case, including
                // an empty result with no error, gets the internal-error toast below.
                toast(R.string.card_uploading_error)

            } else {
                toast(R.string.toast_error_internal)
            }

            /** Finish */
            activity(context)?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the chrome client so its progress callbacks, which reach the bar through
        // requireView(), stop arriving while the view is torn down.
        requireView().webView?.webChromeClient = null
    }

    override fun contentResId() = R.layout.fragment_auth_instagram

    companion object {
        /**
         * Milliseconds, passed to postDelayed.
         */
        private const val DELAY_HIDE_PROGRESS = 500L

        fun newInstance(): AuthInstagramFragment {
            return AuthInstagramFragment()
        }
    }
}
