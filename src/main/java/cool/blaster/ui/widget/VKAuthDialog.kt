/*
 * Runs a VK OAuth login and delivers the outcome to a fragment through onActivityResult with
 * VK_LOGIN_REQUEST_CODE. login starts the native app's SDK_AUTH intent when it can; otherwise it
 * returns a dialog that the caller must show. show builds a WebView dialog and loads the
 * implicit-grant authorize URL. OAuthWebViewClient routes navigations to processUrl, which, on the
 * redirect, reads the token from the URL fragment, stores it via setResult and calls finish. The
 * dismissal then triggers onDismiss, which reports the stored result code and intent.
 */
package cool.blaster.ui.widget

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import cool.blaster.R
import cool.blaster.util.enableHardwareAcceleration
import cool.blaster.util.getDrawable
import cool.blaster.util.getString
import cool.blaster.util.isAppInstalled
import cool.blaster.util.isIntentAvailable
import cool.blaster.util.loge
import cool.blaster.util.setNavigationBarBackgroundColor
import cool.blaster.util.setNavigationBarLight
import cool.blaster.util.setStatusBarBackgroundColor
import cool.blaster.util.setStatusBarLight
import cool.blaster.util.toast

import java.util.regex.Pattern

class VKAuthDialog(private val fragment: Fragment) : DialogInterface.OnDismissListener {

    /**
     * Counts main-frame load retries made so far; it is reset once the limit is reached.
     */
    private var loadAttemptsCount = 0
    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED, so a dismissal before any setResult
     * reports a cancellation.
     */
    private var resultCode = 0
    private var data: Intent? = null

    private lateinit var dialog: Dialog
    private lateinit var webView: WebView
    private lateinit var toolbar: Toolbar

    @SuppressLint("SetJavaScriptEnabled")
    fun show() {
        val view = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_auth_vk, null)
        val webView = view.findViewById<WebView>(cool.blaster.app.R.id.webView).apply {
            settings.domStorageEnabled = true
            clearCache(true)
            setBackgroundColor(Color.TRANSPARENT)
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false

            webViewClient = OAuthWebViewClient()
            settings.javaScriptEnabled = true

            enableHardwareAcceleration(this)

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(progressWebView: WebView?, progress: Int) {
                    // Animates the bar from its current value to the reported progress rather than
                    // jumping there.
                    ObjectAnimator.ofInt(view.findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar), "progress", progress).start()
                    // Hide the progress bar shortly after the page has fully loaded
                    if (progress == 100 && view.findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).visibility == View.VISIBLE) {
                        view.findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).postDelayed({
                            // The bar is looked up again because the dialog may have been torn
                            // down during the delay.
                            if (view.findViewById<View>(cool.blaster.app.R.id.progressBar) != null) {
                                view.findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).visibility = View.GONE
                            }
                        }, DELAY_HIDE_PROGRESS)
                    }
                }
            }
        }
        this.webView = webView

        // The first of the three leading spaces is covered by the lock icon span over index 0 to
        // 1; the other two separate the icon from the host text.
        val subString = SpannableString("   vk.com")

        val lockIconHttps = getDrawable(R.drawable.ic_webview_https)
        // ImageSpan sizes and draws the drawable by its bounds, so they are set to its intrinsic
        // size first.
        lockIconHttps.setBounds(0, 0, lockIconHttps.intrinsicWidth, lockIconHttps.intrinsicHeight)

        subString.setSpan(ImageSpan(lockIconHttps, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val toolbar = view.findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).apply {
            setTitle(R.string.general_loading)
            setSubtitle(subString)
            setNavigationIcon(R.drawable.ic_page_close)
            setTitleColorRes(R.color.title)
            gravity = Gravity.CENTER

            setNavigationClickListener {
                finish()
            }
        }
        this.toolbar = toolbar

        // Removing every cookie before loading keeps any earlier session in the WebView from being
        // reused, so the user signs in afresh.
        CookieManager.getInstance().removeAllCookies(null)

        val dialog = Dialog(fragment.requireContext(), R.style.VKAlertDialog).apply {
            setContentView(view)

            // A cancel stores RESULT_CANCELED and finishes. Every dismissal, whatever its cause,
            // reaches onDismiss.
            setOnCancelListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            setOnDismissListener(this@VKAuthDialog)

            window?.also {
                it.setStatusBarLight(true)
                it.setStatusBarBackgroundColor(Color.TRANSPARENT)
                it.setNavigationBarLight(true)
                it.setNavigationBarBackgroundColor(Color.TRANSPARENT)
            }

            show()
        }

        this.dialog = dialog
        // Called only after dialog is assigned, because a load failure calls finish, which
        // dismisses the dialog.
        loadData()
    }

    /**
     * Any exception from loadUrl is treated as a cancelled login.
     */
    fun loadData() {
        try {
            webView.loadUrl(url)
        } catch (e: Exception) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * False until show has assigned the dialog, so it can be read before show runs without
     * touching the uninitialized property.
     */
    val isShowing: Boolean
        get() = this::dialog.isInitialized && dialog.isShowing

    /**
     * Returns true on the redirect so the WebView does not load it. Parameters are read after '#',
     * because the implicit grant puts them in the fragment; with no '#', indexOf gives -1 and the
     * whole URL is searched. For "...blank.html#access_token=abc&expires_in=0&user_id=42", the
     * token is "abc", user_id is 42 and email is null. A missing token or user_id gives
     * RESULT_CANCELED, and in both cases the dialog finishes.
     */
    fun processUrl(url: String): Boolean {
        return if (url.startsWith(redirectUrl)) {
            val data = Intent(VK_RESULT_INTENT_NAME)
            val urlParameters = url.substring(url.indexOf('#') + 1)
            val accessToken = extractPattern(urlParameters, "access_token=(.*?)&")
            val userId = extractPattern(urlParameters, "user_id=(\\d*)")
            val email = extractPattern(urlParameters, "email=(.*?)&")
            if (accessToken != null && userId != null) {
                data.putExtra("access_token", accessToken)
                data.putExtra("user_id", userId.toInt())
                data.putExtra("email", email)
                setResult(Activity.RESULT_OK, data)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }

            finish()
            true
        } else {
            false
        }
    }

    /**
     * Returns group 1 of the first match of pattern in input, or null when nothing matches.
     */
    private fun extractPattern(input: String, pattern: String): String? {
        val pr = Pattern.compile(pattern)
        val matcher = pr.matcher(input)
        return if (!matcher.find()) {
            null
        } else {
            matcher.toMatchResult().group(1)
        }
    }

    /**
     * Runs on every dismissal, giving the fragment the same callback as the native-app path
     * started with startActivityForResult.
     */
    override fun onDismiss(di: DialogInterface?) {
        fragment.onActivityResult(VK_LOGIN_REQUEST_CODE, resultCode, data)
    }

    private fun setResult(resultCode: Int, data: Intent? = null) {
        this.resultCode = resultCode
        this.data = data
    }

    /**
     * Callers set the result before calling this, since dismiss leads to onDismiss, which reads
     * resultCode and data.
     */
    private fun finish() {
        webView.destroy()
        dialog.dismiss()
    }

    inner class OAuthWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request yields the string "null", which fails the prefix test and lets
            // loading go on.
            return processUrl(request?.url.toString())
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (url != null){
                // Checks for the redirect at page start as well; the return value is not used
                // here.
                processUrl(url)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!view?.title.isNullOrEmpty()) {
                // Keeps only the title text before " | ", so "Log in | Site" shows "Log in".
                toolbar.setTitle(view?.title.orEmpty().substringBefore(" | "))
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // The error description is read only on API 23 and up.
            loge(message = "onReceivedError: ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error?.description?.toString() else null}")
            // Failures of sub-resources are only logged. A null request counts as the main frame,
            // since null == false is false.
            if (request?.isForMainFrame == false) return
            // Reloads up to five times, counting after each reload; the next failure resets the
            // count and shows the error.
            if (loadAttemptsCount < 5) {
                loadData()
                loadAttemptsCount++
            } else {
                loadAttemptsCount = 0
                showError()
            }
        }

        /**
         * The older callback shows the error at once, with no retries.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showError()
        }

        private fun showError() {
            toast(R.string.toast_error_internal)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        const val VK_LOGIN_REQUEST_CODE = 10485
        const val VK_RESULT_INTENT_NAME = "com.vk.auth-token"

        private const val DELAY_HIDE_PROGRESS = 500L
        const val redirectUrl = "https://oauth.vk.com/blank.html"
        const val SCOPE = "offline,email"
        const val VERSION = "5.95"
        /**
         * Parsed from a string resource when the companion loads, and used in both the authorize
         * URL and the app intent.
         */
        val CLIENT_ID = getString(R.string.vk_app_id).toInt()

        /**
         * Built once. response_type=token asks for the token in the redirect's URL fragment, which
         * processUrl parses.
         */
        val url = "https://oauth.vk.com/authorize?" +
                "client_id=$CLIENT_ID" +
                "&display=mobile" +
                "&scope=" + SCOPE +
                "&redirect_uri=" + redirectUrl +
                "&response_type=token" +
                "&v=$VERSION"

        /**
         * Returns null when the app intent was started, since its result reaches the fragment's
         * onActivityResult directly. Otherwise it returns a dialog that has not yet been shown,
         * for the caller to show. Any Throwable along the way falls back to the dialog.
         */
        fun login(fragment: Fragment): VKAuthDialog? {
            return try {
                if (!isAppInstalled("com.vkontakte.android")) {
                    VKAuthDialog(fragment)
                } else {
                    val intent = Intent("com.vkontakte.android.action.SDK_AUTH").apply {
                        setPackage("com.vkontakte.android")
                        putExtras(Bundle(4).apply {
                            putString("version", VERSION)
                            putInt("client_id", CLIENT_ID)
                            putBoolean("revoke", false)
                            putString("scope", SCOPE)
                        })
                    }

                    if (isIntentAvailable(intent.action!!)) {
                        fragment.startActivityForResult(intent, VK_LOGIN_REQUEST_CODE)
                        null
                    } else {
                        VKAuthDialog(fragment)
                    }
                }
            } catch (e: Throwable) {
                VKAuthDialog(fragment)
            }
        }
    }
}
