/*
 * Shows a web page, given as a link argument, inside a full-screen WebView with a close button and
 * a currency toggle. onViewAvailable configures the WebView, clears its cache and cookies, then
 * calls loadData. The inner OAuthWebViewClient reveals the toggle once a page finishes, and on
 * main-frame errors re-runs loadData several times before showing an error toast and closing. The
 * toggle flips showInDiamonds, whose setter relabels the button, then asks the page to run its own
 * changeCurrencyHook script.
 */
package cool.blaster.ui.profile.statistics

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.util.dp
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getColor
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.span
import cool.blaster.util.toast
import java.util.Currency
import kotlin.LazyThreadSafetyMode

class StreamStatisticsFragment : Fragment() {

    companion object {
        private const val LINK_KEY = "link"
        /**
         * The link is kept in the arguments bundle so it survives fragment recreation; the link
         * property reads it back lazily on first use.
         */
        fun newInstance(link: String) = StreamStatisticsFragment().apply {
            arguments = bundleOf(LINK_KEY to link)
        }
    }

    override val swipeType = SwipeType.LEFT

    override fun contentResId() = R.layout.fragment_streams_statistics

    private val link by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getString(LINK_KEY, "") }
    /**
     * Before the view exists, the setter only stores the value. Afterwards it also relabels the
     * button: the diamond icon when true, the currency symbol when false.
     */
    private var showInDiamonds: Boolean = false
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.changeCurrencyBtn)?.apply {
                text = if (value) diamondSpan else currencyCode
            }
        }

    /**
     * A missing user or missing withdraw rules falls back to "USD". Currency.getInstance throws
     * for an unknown code, and runCatching turns that into "$". The result is a symbol for the
     * default locale, not the code.
     */
    private val currencyCode by lazy(LazyThreadSafetyMode.NONE) {
        val currency: String = AccountManager.userOrNull?.withdrawRules?.currency ?: "USD"
        runCatching { Currency.getInstance(currency).symbol }.getOrDefault("$")
    }
    private val diamondSpan by lazy(LazyThreadSafetyMode.NONE) {
        getDrawable(R.drawable.ic_star_27dp).span(dp(20), dp(20))
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Adding the status bar height to the initial padding, not the current one, keeps repeated
        // inset passes from stacking.
        view.doOnApplyWindowInsets { _, initialPadding ->
            val statusBarHeight = getStatusBarHeight()
            view.updatePadding(top = initialPadding.top + statusBarHeight)
        }
        view.findViewById<WebView>(R.id.webView).apply {
            settings.domStorageEnabled = true
            // Together with removeAllCookies below, this makes each opening start without cached
            // content or cookies from earlier sessions.
            clearCache(true)
            setBackgroundColor(getColor(R.color.white))
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            webViewClient = OAuthWebViewClient()
            settings.javaScriptEnabled = true
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The progress bar is hidden at 99 percent or more. Nothing here shows it
                    // again for later loads.
                    if (newProgress >= 99) {
                        this@StreamStatisticsFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.isVisible = false
                    }
                }
            }
        }

        view.findViewById<TextView>(R.id.changeCurrencyBtn).apply {
            text = currencyCode
            // The button stays hidden until onPageFinished reveals it, so the page script can't be
            // called before a page has loaded.
            isVisible = false
        }

        view.findViewById<ImageView>(R.id.closeBtn).setOnClickListenerWithLock {
            finish()
        }
        view.findViewById<TextView>(R.id.changeCurrencyBtn).setOnClickListenerWithLock {
            showInDiamonds = !showInDiamonds
            // The page is never told the new value; the label and the page stay in step only
            // because both flip on each tap.
            changeCurrencyHook()
        }

        CookieManager.getInstance().removeAllCookies(null)

        loadData()
    }

    /**
     * Does nothing if the view is gone. Any exception from loadUrl closes the screen. Error
     * retries also call this.
     */
    fun loadData() {
        try {
            (view?.findViewById<View>(R.id.webView) as? WebView)?.loadUrl(link)
        } catch (e: Exception) {
            finish()
        }
    }

    private fun changeCurrencyHook() {
        (view?.findViewById<View>(R.id.webView) as? WebView)?.loadUrl("javascript:window.changeCurrencyHook()")
    }

    inner class OAuthWebViewClient : WebViewClient() {

        /**
         * Counts retries for this client only and is reset to zero after giving up.
         */
        private var loadAttemptsCount = 0

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        /**
         * Every request with a URL is loaded in this same WebView, so navigation never leaves the
         * screen.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request?.url?.let {
                view?.loadUrl(it.toString())
                return true
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            this@StreamStatisticsFragment.view?.findViewById<TextView>(R.id.changeCurrencyBtn)?.apply {
                isVisible = true
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {

            val errorMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error?.description?.toString()
            } else {
                null
            }
            loge(message = "onReceivedError: $errorMessage")

            // Errors from subresources are only logged; only main-frame failures lead to a retry
            // or closing.
            if (request?.isForMainFrame == false) return

            // Retry a few times before giving up
            if (loadAttemptsCount < 5) {
                loadData()
                // Traced: on the first five main-frame errors the count goes 0 to 5, each with a
                // reload; the sixth error shows the error.
                loadAttemptsCount++
            } else {
                loadAttemptsCount = 0
                showError()
            }
        }

        /**
         * This older callback skips the retry count and closes at once.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(
                view,
                errorCode,
                description,
                failingUrl
            )
            showError()
        }

        private fun showError() {
            toast(R.string.toast_error_internal)
            // The WebView is destroyed before the fragment finishes.
            view!!.findViewById<WebView>(R.id.webView).destroy()
            finish()
        }
    }

}
