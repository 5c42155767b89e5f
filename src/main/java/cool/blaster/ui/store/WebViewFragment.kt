/*
 * Shows the page whose URL comes from the fragment arguments and handles the page's file-upload
 * requests. newInstance stores the link, and onViewAvailable sets up the WebView, clears cookies
 * and then calls loadData. When the page asks for a file, onShowFileChooser first checks storage
 * and camera permissions. If both are granted, it keeps the WebView callback in aswFilePath,
 * builds a chooser that offers a content picker plus optional camera capture, and onActivityResult
 * returns the chosen URIs through that callback. OAuthWebViewClient routes navigation and, for
 * main-frame errors, reloads up to five times before showError closes the screen.
 */
package cool.blaster.ui.store

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.activity
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getColor
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.getString
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebViewFragment : Fragment() {

    /**
     * Pending WebView upload callback, set when the chooser opens and cleared after
     * onActivityResult hands it the chosen URIs or null.
     */
    private var aswFilePath: ValueCallback<Array<Uri>>? = null

    /**
     * Switches read by onShowFileChooser and getFile; they are private and not reassigned in this
     * class. With ONLYCAM true, the picker intent gets no type or openable category.
     */
    private var ASWP_ONLYCAM = false
    private var ASWP_FUPLOAD = true
    private var ASWP_CAMUPLOAD = true
    private var ASWP_MULFILE = true
    private var ASWV_F_TYPE: String? = "*/*"
    /**
     * "file:" URI string of the latest photo capture target, returned as the result when the
     * camera app hands back no data.
     */
    private var aswPcamMessage: String? = null
    /**
     * Same as aswPcamMessage, but for the latest video capture target.
     */
    private var aswVcamMessage: String? = null
    /**
     * Request code of the chooser, matched in onActivityResult to tell its results apart.
     */
    private val aswFileReq = 1
    /**
     * Request code sent with the permission requests made by getFile.
     */
    private val filePerm = 2

    /**
     * Read once, on first use, from the bundle written by newInstance; it is empty when the key is
     * missing, and requireArguments throws if no arguments were set.
     */
    private val link: String by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getString(LINK_KEY, "")
    }

    override val swipeType: SwipeType
        get() = SwipeType.LEFT

    override fun contentResId(): Int = R.layout.fragment_web_view

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding is the initial top padding plus the status bar height; left, right and
        // bottom keep the view's current values.
        view.doOnApplyWindowInsets { _, initialPadding ->
            val topPadding = initialPadding.top + getStatusBarHeight()

            view.setPadding(
                view.getPaddingLeft(),
                topPadding,
                view.getPaddingRight(),
                view.getPaddingBottom()
            )
        }

        requireView().findViewById<WebView>(cool.blaster.app.R.id.webView).apply {
            settings.domStorageEnabled = true
            // Passing true also drops disk-cached files, so each opening fetches the page again.
            clearCache(true)

            setBackgroundColor(getColor(R.color.white))

            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false

            // Navigation and load errors go through OAuthWebViewClient.
            webViewClient = OAuthWebViewClient()
            settings.javaScriptEnabled = true

            // Pages may use file access, but the two settings below stop file URLs from reading
            // other files or other origins.
            settings.allowFileAccess = true

            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false

            webChromeClient = object : WebChromeClient() {
                @SuppressLint("QueryPermissionsNeeded")
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Both storage and camera must be granted. Otherwise getFile asks for what is
                    // missing, and returning false tells WebView this callback will not be used,
                    // so the page has to ask for a file again after the grant.
                    val perm = checkPermission(2) && checkPermission(3)
                    if (!perm) {
                        getFile()
                        return false
                    }
                    if (ASWP_FUPLOAD) {
                        aswFilePath = filePathCallback
                        var takePictureIntent: Intent? = null
                        var takeVideoIntent: Intent? = null
                        // Camera capture intents are offered only for media types the page
                        // accepts.
                        if (ASWP_CAMUPLOAD) {
                            var takeImage = false
                            var takeVideo = false
                            for (acceptTypes in fileChooserParams!!.acceptTypes) {
                                // Split on commas followed by an optional space
                                val acceptTypes = acceptTypes.split(Regex(", ?+")).toTypedArray()
                                var break1 = false
                                for (acceptType in acceptTypes) {
                                    when (acceptType) {
                                        "*/*" -> {
                                            takeImage = true
                                            takeVideo = true
                                            break1 = true
                                        }
                                        "image/*" -> {
                                            takeImage = true
                                        }
                                        "video/*" -> {
                                            takeVideo = true
                                        }
                                    }
                                    if (break1) {
                                        break
                                    }
                                }
                                if (break1) {
                                    break
                                }
                            }
                            // An empty accept list is treated as accepting anything, so both photo
                            // and video capture are offered.
                            if (fileChooserParams.acceptTypes.isEmpty()) {
                                takeImage = true
                                takeVideo = true
                            }
                            if (takeImage) {
                                takePictureIntent =
                                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                if (takePictureIntent.resolveActivity(
                                        context.packageManager
                                    ) != null
                                ) {
                                    var photoFile: File? = null
                                    try {
                                        photoFile = createImage()
                                        takePictureIntent.putExtra("PhotoPath", aswPcamMessage)
                                    } catch (ex: IOException) {
                                        loge(msg = "Image file creation failed", e = ex)
                                    }
                                    // The path is kept so onActivityResult can return it, and
                                    // EXTRA_OUTPUT tells the camera app where to write. If no file
                                    // could be made, the intent is dropped so capture is not
                                    // offered without a target.
                                    if (photoFile != null) {
                                        aswPcamMessage = "file:" + photoFile.absolutePath
                                        takePictureIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(photoFile)
                                        )
                                    } else {
                                        takePictureIntent = null
                                    }
                                }
                            }
                            if (takeVideo) {
                                takeVideoIntent =
                                    Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                if (takeVideoIntent.resolveActivity(
                                        context.packageManager
                                    ) != null
                                ) {
                                    var videoFile: File? = null
                                    try {
                                        videoFile = createVideo()
                                    } catch (ex: IOException) {
                                        loge(msg = "Video file creation failed", e = ex)
                                    }
                                    // Same as the photo branch: keep the target path, or drop the
                                    // video intent when no file exists.
                                    if (videoFile != null) {
                                        aswVcamMessage = "file:" + videoFile.absolutePath
                                        takeVideoIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(videoFile)
                                        )
                                    } else takeVideoIntent = null
                                }
                            }
                        }
                        // The content picker is the chooser's main intent, and the capture intents
                        // are added alongside it.
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        if (!ASWP_ONLYCAM) {
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = ASWV_F_TYPE
                            if (ASWP_MULFILE) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }
                        }
                        val takePictureIntent2 = takePictureIntent
                        val takeVideoIntent2 = takeVideoIntent
                        // Only the capture intents that survived go into the list; it is empty
                        // when neither was built.
                        val intentArray: Array<Intent> = when {
                            takePictureIntent2 != null && takeVideoIntent2 != null ->
                                arrayOf(takePictureIntent2, takeVideoIntent2)
                            takePictureIntent2 != null -> arrayOf(takePictureIntent2)
                            takeVideoIntent2 != null -> arrayOf(takeVideoIntent2)
                            else -> arrayOf()
                        }
                        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_photo))
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                        // The result comes back to onActivityResult under aswFileReq.
                        startActivityForResult(chooserIntent, aswFileReq)
                    }
                    // True tells WebView the stored callback will be invoked later.
                    return true
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The bar is hidden at 99 or above, not only at 100. Nothing in this class
                    // shows it again, so later pages load without it.
                    if (newProgress >= 99) {
                        val progressBar: ProgressBar? = requireView().findViewById(cool.blaster.app.R.id.progressBar)
                        if (progressBar != null) {
                            progressBar.visibility = View.GONE
                        }
                    }
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // Web content gets no camera or microphone; uploads go through the file chooser.
                    request.deny()
                }
            }
        }

        requireView().findViewById<ImageView>(cool.blaster.app.R.id.closeBtn).setOnClickListenerWithLock {
            finish()
        }

        // Removes every cookie in the app's shared WebView cookie store, not just this site's; it
        // runs before loadData.
        CookieManager.getInstance().removeAllCookies(null)

        // Loading starts last, so the clients and settings are in place before the first request.
        loadData()
    }

    /**
     * Requests only the permissions that are missing. Example: storage granted and camera denied
     * skips the first two branches and asks for CAMERA alone. With both missing and camera upload
     * on, all three are asked for at once. READ is requested together with WRITE, although
     * checkPermission tests only WRITE.
     */
    fun getFile() {
        val perms = arrayOf(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA")

        if (ASWP_FUPLOAD && ASWP_CAMUPLOAD && !checkPermission(2) && !checkPermission(3)) {
            ActivityCompat.requestPermissions(activity(requireContext())!!, perms, filePerm)
        } else if (ASWP_FUPLOAD && !checkPermission(2)) {
            ActivityCompat.requestPermissions(
                activity(requireContext())!!, arrayOf(perms[0], perms[1]), filePerm
            )
        } else if (ASWP_CAMUPLOAD && !checkPermission(3)) {
            ActivityCompat.requestPermissions(
                activity(requireContext())!!, arrayOf(perms[2]), filePerm
            )
        }
    }

    /**
     * Creates an empty .jpg in the app-specific Pictures directory. createTempFile adds random
     * characters after the "file_<timestamp>_" prefix, so calls in the same second get different
     * names.
     */
    @Throws(IOException::class)
    @SuppressLint("SimpleDateFormat")
    private fun createImage(): File {
        val timestamp: String = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val imageFileName = "file_" + timestamp + "_"
        val storageDir =
            requireContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            )!!
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Same as createImage, but with a .3gp suffix; the file also goes into the Pictures directory.
     */
    @Throws(IOException::class)
    @SuppressLint("SimpleDateFormat")
    private fun createVideo(): File {
        val timestamp: String = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val imageFileName = "file_" + timestamp + "_"
        val storageDir =
            requireContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            )!!
        return File.createTempFile(imageFileName, ".3gp", storageDir)
    }

    // 1 = location, 2 = storage, 3 = camera
    fun checkPermission(perm: Int): Boolean {
        // Each case compares the result of checkSelfPermission with PERMISSION_GRANTED; any other
        // number returns false.
        return when (perm) {
            1 -> ContextCompat.checkSelfPermission(
                requireContext(),
                "android.permission.ACCESS_FINE_LOCATION"
            ) == PackageManager.PERMISSION_GRANTED
            2 -> ContextCompat.checkSelfPermission(
                requireContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) == PackageManager.PERMISSION_GRANTED
            3 -> ContextCompat.checkSelfPermission(
                requireContext(),
                "android.permission.CAMERA"
            ) == PackageManager.PERMISSION_GRANTED
            else -> false
        }
    }

    @SuppressLint("MissingPermission")
    fun loadData() {
        try {
            requireView().findViewById<WebView>(cool.blaster.app.R.id.webView)?.let { wv ->
                wv.loadUrl(link)
            }
        } catch (e: Exception) {
            finish()
        }
    }

    /**
     * Example: a multi-select gives clipData with N items and returns N URIs; a single pick gives
     * dataString; a camera capture usually gives neither, so the stored capture path is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var results: Array<Uri>? = null
        // Cancelling hands WebView null, meaning no file was chosen, and clears the callback so
        // the next chooser starts fresh.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == aswFileReq) {
            aswFilePath?.onReceiveValue(null)
            aswFilePath = null
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == aswFileReq) {
                // With no pending callback there is nothing to deliver, so it returns before the
                // parent handler runs.
                if (null == aswFilePath) return
                var clipData: ClipData?
                var stringData: String?
                try {
                    clipData = data?.clipData
                    stringData = data?.dataString
                } catch (e: Exception) {
                    clipData = null
                    stringData = null
                }
                if (clipData == null && null == stringData &&
                    (aswPcamMessage != null || aswVcamMessage != null)
                ) {
                    // Takes the first capture file that has content. Example: photo and video
                    // targets were both made but only a video was recorded, so the empty photo
                    // file is skipped and the video path is used. If neither has content, it falls
                    // back to the photo path, then the video path.
                    val camPath = listOf(aswPcamMessage, aswVcamMessage).firstOrNull {
                        it != null && File(Uri.parse(it).path ?: "").length() > 0
                    } ?: (aswPcamMessage ?: aswVcamMessage)
                    results = arrayOf(Uri.parse(camPath))
                } else if (clipData != null) {
                    val numSelectedFiles = clipData.itemCount
                    results = Array(numSelectedFiles) { i -> clipData.getItemAt(i).uri }
                } else {
                    results = arrayOf(Uri.parse(stringData))
                }
            }
        }
        // Any other result code reaches here with results still null, so WebView gets null.
        aswFilePath?.onReceiveValue(results)
        aswFilePath = null
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        // Back first steps through the WebView history, and only defers to the parent when there
        // is no page to go back to.
        return if (requireView().findViewById<WebView>(cool.blaster.app.R.id.webView).canGoBack()) {
            requireView().findViewById<WebView>(cool.blaster.app.R.id.webView).goBack()
            true
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Routes in-page navigation through the app's screens and handles load failures by retrying or
     * closing.
     */
    inner class OAuthWebViewClient : WebViewClient() {
        /**
         * Main-frame failures since the last showError; it is reset only there, not when a page
         * loads successfully.
         */
        private var loadAttemptsCount: Int = 0

        /**
         * Every non-null URL is consumed here. openScreen gets it first. http and https URLs are
         * then loaded in this same WebView, and every other scheme is swallowed without loading.
         * Only a missing request lets WebView handle the navigation itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url: Uri? = request?.url
            if (url != null) {
                activity(context)?.let { activity ->
                    if (activity.openScreen(url, true)) return true
                }
                if (URLUtil.isNetworkUrl(url.toString())) {
                    view?.loadUrl(url.toString())
                    return true
                }
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // The error description is read only on API 23 and up, so the logged message is null
            // on older devices.
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                error?.description?.toString() else null
            loge(msg = "onReceivedError: $message")
            // Subresource failures are only logged; a null request still goes on to the retry
            // logic.
            if (request?.isForMainFrame == false) return
            val wifiErrorDescription = "net::ERR_FAILED"
            // An error with exactly this description is logged but neither retried nor reported.
            if (message == wifiErrorDescription) return
            // Example: errors one to five each reload and raise the count to 5; the sixth sees 5,
            // resets to 0 and closes the screen.
            if (loadAttemptsCount < 5) {
                loadData()
                loadAttemptsCount++
            } else {
                loadAttemptsCount = 0
                showError()
            }
        }

        /**
         * This older callback form closes the screen on the first error, without the retry logic
         * above.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showError()
        }

        /**
         * Shows a toast, destroys the WebView and then finishes the screen.
         */
        private fun showError() {
            toast(R.string.toast_error_internal)

            requireView().findViewById<WebView>(cool.blaster.app.R.id.webView).destroy()
            finish()
        }
    }

    companion object {

        private const val LINK_KEY = "link"

        /**
         * This is the only place that writes LINK_KEY, which the lazy link property reads back.
         */
        fun newInstance(link: String) = WebViewFragment().apply {
            arguments = bundleOf(
                LINK_KEY to link
            )
        }
    }
}
