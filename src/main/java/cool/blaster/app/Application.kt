/*
 * Sets up process-wide state when the app process starts and exposes it through a companion object
 * that the rest of the code reads statically. onCreate stores the application context first,
 * because Fresco setup, display measuring, the work manager, the media data source factory and the
 * directory getters all dereference that field with !! and throw if it is still null. It then
 * starts the analytics and attribution SDKs, links a signed-in user's id to them, and clears one
 * stored key on a single launch guarded by a boolean flag. Companion helpers resolve cache and
 * files directories, prefetch images into Fresco's bitmap cache on a background coroutine, and
 * build ExoPlayer media sources that can loop.
 */
package cool.blaster.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.view.WindowManager
import androidx.work.WorkManager
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.spectrum.SpectrumSoLoader
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import cool.blaster.ads.AudienceNetworkInitializeHelper
import cool.blaster.api.API
import cool.blaster.util.getBoolPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putBoolPref
import cool.blaster.util.removePref
import cool.blaster.util.sendThrowable
import cool.blaster.util.setDisplaySize
import cool.camera.Blaster
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Must come first, since initFresco and checkDisplaySize read this companion field rather
        // than a parameter.
        context = applicationContext
        AndroidThreeTen.init(this)
        SpectrumSoLoader.init(this)
        FirebaseApp.initializeApp(applicationContext)
        Blaster.init(applicationContext)
        initFresco()
        // Touch the store manager so its object gets initialized early
        StoreManager
        bContext = baseContext
        handler = Handler(applicationContext.mainLooper)
        // Fills density and displaySize before any screen code reads them; any failure inside is
        // reported rather than thrown, so startup continues.
        checkDisplaySize(applicationContext, null)

        FacebookSdk.setAutoLogAppEventsEnabled(true)
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        AudienceNetworkInitializeHelper.initialize(applicationContext)

        setDisplaySize(applicationContext, null)

        // The listener's callbacks only log attribution data or errors; tracking itself begins
        // when start is called further down.
        AppsFlyerLib.getInstance().init(
            "YOUR_APPSFLYER_DEV_KEY",
            object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionDataMap: MutableMap<String, Any>?) {
                    conversionDataMap?.forEach {
                        logd(tag = "Application", message = "conversion_attribute:  ${it.key} = ${it.value}")
                    }
                }

                override fun onConversionDataFail(errorMessage: String?) {
                    loge(tag = "Application", message = "error onConversionDataFail :  $errorMessage")
                }

                override fun onAppOpenAttribution(conversionDataMap: MutableMap<String, String>?) {
                    conversionDataMap?.forEach {
                        logd(tag = "Application", message = "onAppOpen_attribute: ${it.key} = ${it.value}")
                    }
                }

                override fun onAttributionFailure(errorMessage: String?) {
                    loge(tag = "Application", message = "error onAttributionFailure :  $errorMessage")
                }
            },
            applicationContext
        )

        // Runs before AppsFlyer start below, so the customer id is already set when tracking
        // begins.
        if (AccountManager.isAuthorized()) {
            AccountManager.user.id.toString().let { userId ->
                firebaseAnalytics.setUserId(userId)
                AppsFlyerLib.getInstance().setCustomerUserId(userId)
            }
        }

        AppsFlyerLib.getInstance().start(this)

        Amplitude.getInstance().run {
            initialize(this@Application, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this@Application).disableLocationListening()
        }

        // One-time cleanup: the default of true makes a missing flag count as not yet run, and
        // storing false afterwards makes every later launch skip this block.
        if (getBoolPref("first_launch_after_1_3_4", true)) {
            removePref("interview_ideas_key")
            putBoolPref("first_launch_after_1_3_4", false)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Hands the new configuration to setDisplaySize, so display values are recomputed after
        // changes such as rotation.
        setDisplaySize(applicationContext!!, newConfig)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        var context: Context? = null

        @SuppressLint("StaticFieldLeak")
        @Volatile
        var bContext: Context? = null

        @Volatile
        var handler: Handler? = null

        /**
         * Lazy, so getImagePipeline runs on first use, after onCreate has already initialized
         * Fresco.
         */
        val frescoPipeline: ImagePipeline by lazy { Fresco.getImagePipeline() }

        /**
         * Lazy so the context is read on first use; touching this before onCreate sets context
         * throws.
         */
        val workManager by lazy { WorkManager.getInstance(context!!) }

        /**
         * Shared Point that checkDisplaySize fills in place through Display.getSize, so readers
         * see the latest measurement.
         */
        var displaySize = Point()

        var density = 1.0f

        /**
         * Each data source it creates is a new DefaultDataSource with the app user agent; the true
         * flag allows redirects between http and https.
         */
        val dataSourceFactory: DataSource.Factory = DataSource.Factory {
            DefaultDataSource(context!!, API.USER_AGENT, true)
        }

        fun checkDisplaySize(context: Context, configuration: Configuration?) {
            try {
                density = Application.context!!.resources.displayMetrics.density

                val config = configuration ?: Application.context!!.resources.configuration

                if (config!!.keyboard != Configuration.KEYBOARD_NOKEYS) {
                    val hardKeyboardHidden = config.hardKeyboardHidden
                }
                val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = manager.defaultDisplay
                display.getSize(displaySize)
            } catch (e: Throwable) {
                e.sendThrowable()
            }
        }

        /**
         * Recomputed on every access: the external cache is used when storage is mounted and that
         * directory is non-null, otherwise the internal cacheDir.
         */
        val cacheDir: File
            get() {
                var dir = context!!.cacheDir
                try {
                    if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                        dir = context!!.externalCacheDir ?: dir
                    }
                } catch (e: Throwable) {
                    e.sendThrowable()
                }
                // If the chosen directory is missing and mkdirs fails, a fixed internal path is
                // returned without trying to create it.
                return if (!dir.exists() && !dir.mkdirs()) {
                    val path: String = "/data/data/cool.blaster/cache"
                    File(path)
                } else {
                    dir
                }
            }

        val fileDir: File
            get() {
                val dir = context!!.filesDir
                return if (!dir.exists() && !dir.mkdirs()) {
                    val path: String = "/data/data/cool.blaster/files";
                    File(path)
                } else {
                    dir
                }
            }

        private val videoCacheDir: File
            get() {
                // Created under cacheDir on demand each time the getter runs.
                val dir = File(cacheDir, "video_cache")
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir
            }

        val cacheMediaDir: File
            get() {
                val dir = File(cacheDir, "media_cache")
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir
            }

        fun prefetchImages(uriList: List<Uri>) {
            uriList.forEach {
                prefetchImage(it)
            }
        }

        fun prefetchImage(uri: Uri) {
            GlobalScope.launch(Dispatchers.IO) {
                // Skips the request when the decoded bitmap is already in memory; otherwise it
                // fetches and decodes at high priority with no subscriber, since only the cache
                // fill matters.
                if (!frescoPipeline.isInBitmapMemoryCache(uri)) {
                    val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setRequestPriority(Priority.HIGH)
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build()
                    frescoPipeline.prefetchToBitmapCache(imageRequest, null)
                }
            }
        }

        fun getPhotoSize(): Int {
            return 1280
        }
        
        /**
         * Sets up two disk caches under the internal cacheDir: 20 * 1024 * 1024 = 20,971,520 bytes
         * for regular images and 6 * 1024 * 1024 = 6,291,456 bytes for small ones; downsampling
         * lets decoding shrink large images.
         */
        fun initFresco() {
            val config = ImagePipelineConfig.newBuilder(context!!)
                .setDownsampleEnabled(true)

            val mainConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context!!.cacheDir)
                .setBaseDirectoryName("fresco_images")
                .setMaxCacheSize((20 * 1024 * 1024).toLong())
                .build()

            config.setMainDiskCacheConfig(mainConfig)

            val smallConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context!!.cacheDir)
                .setBaseDirectoryName("fresco_small_images")
                .setMaxCacheSize((6 * 1024 * 1024).toLong())
                .build()

            config.setSmallImageDiskCacheConfig(smallConfig)
            // Network loads go through FrescoNetworkFetcher instead of Fresco's default fetcher.
            config.setNetworkFetcher(FrescoNetworkFetcher())

            Fresco.initialize(context, config.build())
        }

        /**
         * Both branches build the same progressive source tagged with the uri; looped wraps it in
         * LoopingMediaSource, which repeats playback indefinitely.
         */
        fun createMediaSource(uri: Uri, looped: Boolean): MediaSource {
            return when (uri.scheme) {
                "http", "https" -> {
                    val sourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
                    val mediaItem = MediaItem.Builder().setUri(uri).setTag(uri).build()
                    val source = sourceFactory.createMediaSource(mediaItem)
                    if (looped) {
                        LoopingMediaSource(source)
                    } else {
                        source
                    }
                }
                else -> {
                    val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                        MediaItem.Builder().setUri(uri).setTag(uri).build()
                    )
                    if (looped) {
                        LoopingMediaSource(source)
                    } else {
                        source
                    }
                }
            }
        }
    }
}
