/*
 * Collects app-wide helpers built on the Application singleton: preference storage, thread
 * posting, logging and analytics, keyboard and window tweaks, bitmap, file and URI conversion,
 * process output reading, locale and country detection, and intents that open contact channels.
 * Many helpers read Application.context with !! or post through Application.handler, so both must
 * be set before these helpers run. Top-level vals that are not lazy, such as the analytics logger
 * and the cached flag built from installed packages and locale, are evaluated when the file is
 * first used. Preferences are split across two private files by key prefix. Display size lives in
 * one shared Point that setDisplaySize fills and screenWidth and screenHeight read. Failures are
 * mostly caught and reported through sendThrowable, which may reschedule itself through postUI.
 */
package cool.blaster.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.spectrum.image.ImageSize
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.animation.ArgbEvaluatorCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics

import cool.ToggleControl
import cool.blaster.BuildConfig
import cool.blaster.R
import cool.blaster.api.API
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.DispatchQueue
import cool.blaster.app.MediaController
import cool.blaster.app.NotificationCenter
import cool.blaster.data.DataModule
import cool.blaster.ui.MainActivity
import cool.blaster.ui.ideas.idea_details.IdeaDetailsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.camera.Blaster

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.security.MessageDigest
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the block only when BuildConfig.DEBUG is true, so release builds skip it entirely;
 * displayError relies on this.
 */
inline fun debug(block: () -> Unit) {
    if (BuildConfig.DEBUG)
        block()
}

/**
 * The message is only shown in debug builds; in release nothing is displayed.
 */
fun displayError(message: String) {
    debug { toast(message) }
}

/**
 * Single shared queue that every postBG overload feeds.
 */
private val backgroundThread = DispatchQueue("BackgroundGlobalThread")

/**
 * Size in pixels shared by screenWidth and screenHeight; it stays 0 by 0 until setDisplaySize runs
 * and is overwritten in place on each call.
 */
private val displaySize = Point()

/**
 * Computed once: 0 below API 28, otherwise densityDpi divided by 160 with truncation, so 420 dpi
 * gives 2 and 480 dpi gives 3.
 */
val roundedDensity by lazy {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) 0
    else Application.context!!.resources.displayMetrics.densityDpi / 160
}

/**
 * Separate file for keys that start with "toggle.control"; the typed get and put helpers route by
 * that prefix, while clearPref and removePref only edit the default file, so these values survive
 * a reset.
 */
private val hardPreferences by lazy { Application.context!!.getSharedPreferences("hard", Context.MODE_PRIVATE) }

/**
 * Store for every key without the "toggle.control" prefix.
 */
private val preferences by lazy { Application.context!!.getSharedPreferences("default", Context.MODE_PRIVATE) }

/**
 * Looked up once from the platform dimen by name; it stays 0 when the resource id is not found,
 * and later configuration changes do not refresh it.
 */
val StatusBarHeight by lazy {
    var result = 0
    val resourceId: Int = resourcesId("status_bar_height", "dimen")
    if (resourceId > 0)
        result = Application.context!!.resources.getDimensionPixelSize(resourceId)

    result
}

/**
 * Same lookup as StatusBarHeight but for the navigation bar dimen; 0 when the resource is absent.
 */
val NavigationBarHeight by lazy {
    var result = 0
    val resourceId: Int = resourcesId("navigation_bar_height", "dimen")
    if (resourceId > 0)
        result = Application.context!!.resources.getDimensionPixelSize(resourceId)

    result
}

/**
 * Created eagerly together with the other non-lazy top-level values, so Application.context should
 * already be set when anything here is first used; logFBEvent sends through it.
 */
val fbLogger: AppEventsLogger = AppEventsLogger.newLogger(Application.context)

/**
 * Returns one uppercase hex SHA-1 digest per signing certificate of the package, 40 characters
 * each; an unknown package or any other error yields an empty array instead of an exception.
 */
fun getCertificateFingerprint(packageName: String): Array<String> {
    return try {
        val info: PackageInfo = Application.context!!.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val arrays = ArrayList<String>()

        for (signature: Signature in info.signatures) {
            // A fresh digest per signature keeps each result independent of the one before it.
            val digest = MessageDigest.getInstance("SHA")
            digest.update(signature.toByteArray())
            arrays.add(toHex(digest.digest()))
        }

        arrays.toTypedArray()
    } catch (e: Throwable) {
        emptyArray()
    }
}
/**
 * Matches the first run of digits and minus signs; parseInt and parseLong hand that run to the
 * number parser, so "abc-12x" yields -12.
 */
private val pattern: Pattern = Pattern.compile("[\\-0-9]+")

const val SPACE = " "

/**
 * Compared by exact equality in isRuLocaleInner after its prefix checks; the same list is checked
 * against a lowercased locale string and against two-letter country codes.
 */
val ruLocales: Array<String> = arrayOf("ru", "ab_cd", "tg_tj", "ka", "hy", "he", "mn", "tt", "tk", "by", "ua", "kz", "az", "kg", "md", "ar")

/**
 * Computed once when the file is first used: true when the named package is installed or isRuzke
 * holds; contactMeDialog reads this cached value, so later installs or locale changes are not
 * seen.
 */
private val needShowVkBtn: Boolean = isAppInstalled("com.vkontakte.android") || isRuzke()

fun isNeedShowVkBtn(): Boolean = needShowVkBtn

/**
 * Both dimensions read the shared displaySize, so they are 0 until setDisplaySize has run.
 */
val screenHeight: Int
    get() {
        return displaySize.y
    }

val screenWidth: Int
    get() {
        return displaySize.x
    }

/**
 * Fills displaySize from the default display, then corrects each axis from the configuration's dp
 * size times density, rounded up, when the two differ by more than 3 px. Example: screenWidthDp
 * 411 at density 2.625 gives 1078.875, rounded to 1079; a display width of 1080 differs by 1, so
 * 1080 stays. Any error is swallowed and leaves the previous values.
 */
fun setDisplaySize(context: Context, configuration: Configuration?) {
    try {
        // With no configuration passed, the context's current configuration is used instead.
        var newSize = configuration
        if (newSize == null) {
            newSize = context.resources.configuration
        }

        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.defaultDisplay.getSize(displaySize)
        if (newSize == null) {
            return
        }
        if (newSize.screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
            val newSize2 = Math.ceil((newSize.screenWidthDp * context.resources.displayMetrics.density).toDouble()).toFloat()
            if (Math.abs(displaySize.x - newSize2) > 3) {
                displaySize.x = newSize2.toInt()
            }
        }
        if (newSize.screenHeightDp != Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
            val newSize2 = Math.ceil((newSize.screenHeightDp * context.resources.displayMetrics.density).toDouble()).toFloat()
            if (Math.abs(displaySize.y - newSize2) > 3) {
                displaySize.y = newSize2.toInt()
            }
        }
    } catch (e: Throwable) {
    }
}

//endregion

//region COOL UI

fun durationForDisplay(durationSec: Long, needReplaceToOne: Boolean): Float {
    // Treats the input as thousandths and rounds to two decimals: 1234 gives 1.23. With
    // needReplaceToOne, anything up to 1.03 becomes exactly 1, so 1020 shows as 1 while 1040 stays
    // 1.04.
    val res = (durationSec / 1000f * 100f).roundToInt() / 100f

    return if (needReplaceToOne && 1.03 >= res) 1f else res
}

/**
 * False for a null context or when no MainActivity is found along the wrapper chain; otherwise the
 * activity decides.
 */
fun isMediaPermission(context: Context?): Boolean {
    if (context == null) {
        return false
    }

    return activity(context)?.isMediaPermission() ?: false
}

//endregion

//region EXTENSIONS

fun <K, V> Map<K, V>.firstOrNull(predicate: (Map.Entry<K, V>) -> Boolean): Map.Entry<K, V>? {
    // Returns the first matching entry in the map's iteration order, or null when none matches or
    // the map is empty.
    for (entry in entries) {
        if (predicate(entry)) {
            return entry
        }
    }

    return null
}

fun isAppOnScreen(): Boolean = isAppOnScreen

fun isUIThread(): Boolean {
    // True only on the main looper's thread; a thread without a looper gets null here and so
    // false.
    return Looper.myLooper() == Looper.getMainLooper()
}

/**
 * A null or empty map sends the bare event; otherwise each pair becomes a JSON property, and a
 * null value leaves its key out because JSONObject.put removes the name for null.
 */
fun logEvent(name: String, map: Map<String, Any?>?) {
    if (map.isNullOrEmpty()) {
        sendAnalEvent(name)
        return
    }

    val bundle = JSONObject()
    for (entry in map) {
        bundle.put(entry.key, entry.value)
    }

    sendAnalEvent(name, bundle)
}

/**
 * The tag defaults to the receiver's simple class name; Log.d is only reached in debug builds.
 */
inline fun Any.logd(tag: String = this::class.java.simpleName, message: String) {
    if (BuildConfig.DEBUG) Log.d(tag, message)
}

/**
 * Error-level counterpart of logd with an optional throwable, likewise debug-only.
 */
inline fun Any.loge(tag: String = this::class.java.simpleName, message: String, throwable: Throwable? = null) {
    if (BuildConfig.DEBUG) Log.e(tag, message, throwable)
}

/**
 * Message-only forms: logd("text") / logd(msg = "text"), loge("text", e) / loge(msg = "text", e = e).
 */
inline fun Any.logd(msg: String) = logd(message = msg)

inline fun Any.loge(msg: String, e: Throwable? = null) = loge(message = msg, throwable = e)

/**
 * Forms that name the logging object first: logd(this, "Tag", "text"), loge(this, message = "text").
 * The tag defaults to the object's class name.
 */
@JvmName("logdFor")
inline fun logd(obj: Any?, tag: String = obj?.javaClass?.simpleName.orEmpty(), message: String) {
    // A null obj gives an empty tag.
    if (BuildConfig.DEBUG) Log.d(tag, message)
}

@JvmName("logeFor")
inline fun loge(obj: Any?, tag: String = obj?.javaClass?.simpleName.orEmpty(), message: String, throwable: Throwable? = null) {
    if (BuildConfig.DEBUG) Log.e(tag, message, throwable)
}

/**
 * Shorthand for itemCount.
 */
val RecyclerView.Adapter<*>.size: Int
    get() = itemCount

/**
 * 0 when no font of that name exists in the app package.
 */
fun fontResId(fontName: String): Int = resourcesId(fontName, "font")

/**
 * Looks the name up among the app's own resources of the given type; getIdentifier returns 0 when
 * nothing matches, and exceptions are reported and also mapped to 0, so callers test for a
 * positive id.
 */
fun resourcesId(name: String, folder: String): Int {
    return try {
        Application.context!!.resources.getIdentifier(name, folder, Application.context!!.packageName)
    } catch (e: Throwable) {
        sendThrowable(e)
        0
    }
}
//endregion

//region PREFERENCES

fun clearPref() {
    // Clears only the default file; keys routed to the "hard" file stay.
    preferences.edit { clear() }
}

/**
 * With safe set, commit writes synchronously, so the removal is on disk when this returns;
 * otherwise apply queues the write. Only the default file is edited, whatever the key prefix.
 */
fun removePref(key: String, safe: Boolean = false) {
    if (safe) {
        preferences.edit().remove(key).commit()
    } else {
        preferences.edit().remove(key).apply()
    }
}

/**
 * All removals go into one edit and are applied together; only the default file is touched.
 */
fun removePrefs(keys: Array<String>) {
    preferences.edit {
        keys.forEach { remove(it) }
    }
}

/**
 * Keys starting with "toggle.control" are read from the "hard" file and all others from the
 * default file; every typed get and put below follows the same prefix rule, so a value is always
 * found where it was written.
 */
fun getStringPref(key: String, fallback: String? = null): String?
        = if (key.startsWith("toggle.control")) hardPreferences.getString(key, fallback) else preferences.getString(key, fallback)

/**
 * The androidx edit block applies asynchronously by default; putting null removes the key.
 */
fun putStringPref(key: String, value: String?) {
    if (key.startsWith("toggle.control")) hardPreferences.edit { putString(key, value) } else preferences.edit { putString(key, value) }
}

fun getIntPref(key: String, fallback: Int = 0): Int
        = if (key.startsWith("toggle.control")) hardPreferences.getInt(key, fallback) else preferences.getInt(key, fallback)

fun putIntPref(key: String, value: Int) {
    if (key.startsWith("toggle.control")) hardPreferences.edit { putInt(key, value) } else preferences.edit { putInt(key, value) }
}

fun getBoolPref(key: String, fallback: Boolean = false): Boolean
        = if (key.startsWith("toggle.control")) hardPreferences.getBoolean(key, fallback) else preferences.getBoolean(key, fallback)

fun putBoolPref(key: String, value: Boolean) {
    if (key.startsWith("toggle.control")) hardPreferences.edit { putBoolean(key, value) } else preferences.edit { putBoolean(key, value) }
}

fun getLongPref(key: String, fallback: Long = 0L): Long
        = if (key.startsWith("toggle.control")) hardPreferences.getLong(key, fallback) else preferences.getLong(key, fallback)

fun putLongPref(key: String, value: Long) {
    if (key.startsWith("toggle.control")) hardPreferences.edit { putLong(key, value) } else preferences.edit { putLong(key, value) }
}

/**
 * Reads a comma-separated string, so "3,17,42" becomes [3, 17, 42]; a missing or blank value gives
 * an empty array, and a part that is not a number throws NumberFormatException to the caller.
 */
fun getPrefLongArray(key: String): Array<Long> {
    val stringValue = getStringPref(key)
    if (stringValue.isNullOrBlank()) {
        return emptyArray()
    }

    val parts = stringValue.split(",")
    return Array(parts.size) { i -> parts[i].toLong() }
}

/**
 * Int counterpart of getPrefLongArray; parts outside Int range also throw.
 */
fun getPrefIntArray(key: String): Array<Int> {
    val stringValue = getStringPref(key)
    if (stringValue.isNullOrBlank()) {
        return emptyArray()
    }

    val parts = stringValue.split(",")
    return Array(parts.size) { i -> parts[i].toInt() }
}

/**
 * Stores the values joined by commas, so [3, 5] becomes "3,5", which the readers split again; an
 * empty array stores an empty string that reads back as empty.
 */
fun putPrefIntArray(key: String, value: Array<Int>) {
    putStringPref(key, TextUtils.join(",", value))
}

fun putPrefLongArray(key: String, value: Array<Long>) {
    putStringPref(key, TextUtils.join(",", value))
}

/**
 * Appends by reading the whole stored list, adding the value and writing everything back, so
 * duplicates are kept; returns the new count, e.g. 3 after adding to a list of two.
 */
fun addPrefItemToIntArray(key: String, value: Int): Int {
    val list = mutableListOf<Int>()
    list.addAll(getPrefIntArray(key))
    list.add(value)

    val array: Array<Int> = list.toTypedArray()
    putPrefIntArray(key, array)
    return list.size
}

/**
 * Long counterpart of addPrefItemToIntArray with the same read, append and rewrite steps.
 */
fun addPrefItemToLongArray(key: String, value: Long): Int {
    val list = mutableListOf<Long>()
    list.addAll(getPrefLongArray(key))
    list.add(value)

    val array: Array<Long> = list.toTypedArray()
    putPrefLongArray(key, array)
    return list.size
}

/**
 * ArrayList overload that delegates to the array version.
 */
fun removePrefs(keys: ArrayList<String>) {
    removePrefs(keys.toTypedArray())
}

//endregion

//region COMMON EXTENSIONS

inline fun dpF(value: Float): Float {
    // Converts dp to px at the current density and rounds up: at density 2.75, 10 dp gives 27.5
    // and then 28, and any small positive value becomes at least 1 px.
    return ceil(Application.context!!.resources.displayMetrics.density.toDouble() * value).toFloat()
}

inline fun dpF(value: Int): Float {
    return dpF(value.toFloat())
}

/**
 * Follows baseContext through ContextWrapper layers until a MainActivity turns up; any other
 * context, or null, gives null.
 */
fun activity(context: Context?): MainActivity? {
    if (context is MainActivity) {
        return context
    }

    if (context is ContextWrapper) {
        return activity(context.baseContext)
    }

    return null
}

@JvmName("activityOf")
fun Context?.activity(): MainActivity? = activity(this)

val Context?.activity: MainActivity? get() = activity(this)

/**
 * Always logs locally first. When ToggleControl.isGovnoDevice is true, nothing is sent to
 * Crashlytics. If recording throws, it is retried on the UI handler every 200 ms, and the retries
 * stop once `tries` reaches 5.
 */
fun sendThrowable(throwable: Throwable, tries: Int = 0) {
    Log.d("BLASTER_ERROR", "(THIS THING DOESN'T CRASH THE APP)", throwable)

    if (ToggleControl.isGovnoDevice || tries >= 5) return

    try {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    } catch (e: Throwable) {
        postUI({ sendThrowable(throwable, tries + 1) }, 200L)
    }
}

/**
 * Adds a breadcrumb line to Crashlytics; failures are dropped silently and, unlike sendThrowable,
 * never retried.
 */
fun sendLog(name: String) {
    try {
        FirebaseCrashlytics.getInstance().log(name)
    } catch (e: Throwable) {
    }
}

/**
 * Below API 23 permissions are granted at install time, so true is returned; a failing check
 * counts as not granted.
 */
fun hasPermission(context: Context, permission: String): Boolean {
    if (Build.VERSION.SDK_INT >= 23) {
        return try {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        } catch(e: Throwable) {
            false
        }
    } else {
        return true
    }
}

/**
 * True only when every listed permission is granted: find returns the first denied one, so an
 * empty array gives true. Below API 23 always true, and any exception gives false.
 */
fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
    if (Build.VERSION.SDK_INT >= 23) {
        return try {
            if (permissions.find { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED } == null) {
                true
            } else {
                false
            }
        } catch(e: Throwable) {
            false
        }
    } else {
        return true
    }
}

/**
 * Calls without a delay resolve to this overload and get a 1 ms delay rather than an immediate
 * post.
 */
fun postBG(runnable: Runnable?) = postBG(runnable, 1L)

fun postBG(runnable: Runnable?, delay: Int? = null) = postBG(runnable, delay?.toLong())

/**
 * A null delay posts at once, while zero or negative delays are raised to 1 ms; a null runnable is
 * ignored.
 */
fun postBG(runnable: Runnable?, delay: Long? = null) {
    if (runnable == null) return

    delay ?: run {
        backgroundThread.postRunnable(runnable)
        return
    }

    when {
        delay > 0L -> backgroundThread.postRunnable(runnable, delay)
        else -> backgroundThread.postRunnable(runnable, 1L)
    }
}

fun postUI(runnable: Runnable?) = postUI(runnable, 1L)

fun postUI(runnable: Runnable?, delay: Int? = null) = postUI(runnable, delay?.toLong())

/**
 * Same delay rules as postBG but on Application.handler; when that handler is null the runnable is
 * dropped without notice.
 */
fun postUI(runnable: Runnable?, delay: Long? = null) {
    if (runnable == null) return

    delay ?: run {
        Application.handler?.post(runnable)
        return
    }

    when {
        delay > 0L -> Application.handler?.postDelayed(runnable, delay)
        else -> Application.handler?.postDelayed(runnable, 1L)
    }
}

/**
 * Lambda form: a zero or negative delay becomes 16 ms here instead of 1 ms. Each post wraps doIt
 * in a new lambda that is not returned, so Runnable.cancel cannot remove it later.
 */
fun postUI(doIt: (() -> Unit)?, delay: Long? = null) {
    doIt ?: return

    delay ?: run {
        Application.handler?.post { doIt() }
        return
    }

    when {
        delay > 0L -> Application.handler?.postDelayed({ doIt() }, delay)
        else -> Application.handler?.postDelayed({ doIt() }, 16L)
    }
}

/**
 * Fetches and decodes the image through the shared Fresco pipeline, resizing only when both
 * dimensions are positive. doIt runs on whichever thread delivers the result because of
 * CallerThreadExecutor; a null bitmap or a failure calls nothing, so callers get no error signal.
 */
fun getBitmapByURI(url: Uri, wNoResize: Int = -1, hNoResize: Int = -1, doIt: (bitmap: Bitmap) -> Unit) {
    val builder = ImageRequestBuilder.newBuilderWithSource(url)
    if (wNoResize > 0 && hNoResize > 0) {
        builder.resizeOptions = ResizeOptions.forDimensions(wNoResize, hNoResize)
    }
    val request = builder.build()
    val dataSource: DataSource<CloseableReference<CloseableImage>>? = Application.frescoPipeline.fetchDecodedImage(request, Application.context)
    dataSource?.subscribe(object : BaseBitmapDataSubscriber() {
        // The bitmap handed to this callback is only guaranteed to live while it runs, so doIt
        // must copy it if it needs it afterwards.
        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (bitmap != null) {
                doIt(bitmap)
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }
    }, CallerThreadExecutor.getInstance())
}

/**
 * Lets callers write e.sendThrowable() with the same retry count.
 */
@JvmName("sendThrowableOf")
fun Throwable.sendThrowable(tries: Int = 0) = sendThrowable(this, tries)

/**
 * Removes pending posts of this exact instance from the UI handler only; work queued with postBG
 * is untouched.
 */
fun Runnable.cancel() {
    Application.handler?.removeCallbacks(this)
}

/**
 * Stores the flag as one byte, 1 or 0, the only values readBoolean accepts.
 */
inline fun Parcel.writeBoolean(b: Boolean) {
    writeByte((if (b) 1 else 0).toByte())
}

/**
 * Any byte other than 0 or 1 throws IllegalArgumentException instead of being coerced.
 */
inline fun Parcel.readBoolean(): Boolean {
    return when (val value = readByte()) {
        1.toByte() -> true
        0.toByte() -> false
        else -> throw IllegalArgumentException("Cannot read byte value $value as Boolean, 0 or 1 expected.")
    }
}

/**
 * Visits indices 0 until length; an element that is not a T casts to null and the !! throws
 * NullPointerException, so every element must be of type T.
 */
inline fun <reified T> JSONArray.forEach(action: (T) -> Unit)
        = (0 until length()).forEach { action.invoke((get(it) as? T)!!) }

/**
 * Blends the ARGB channels: progress 0 gives c1 and 1 gives c2.
 */
inline fun rangeColor(c1: Int, c2: Int, progress: Float): Int
        = ArgbEvaluatorCompat.getInstance().evaluate(progress, c1, c2)

/**
 * Linear blend truncated toward zero: from 10 to 20 at 0.25 gives 12.5, returned as 12.
 */
inline fun rangeInt(c1: Int, c2: Int, progress: Float)
        = (c1 + (c2 - c1) * progress).toInt()

/**
 * Same blend without rounding; progress outside 0..1 extrapolates past either end.
 */
inline fun rangeFloat(c1: Float, c2: Float, progress: Float)
        = c1 + (c2 - c1) * progress

/**
 * Maps progress 0..1 onto 1..0, so 0.3 becomes 0.7.
 */
inline fun reverse(progress: Float)
        = 1f - progress

@JvmName("reverseOf")
inline fun Float.reverse() = reverse(this)

inline fun View.getString(id: Int): String {
    return context.getString(id)
}

/**
 * These resource helpers go through Application.context!!, so they throw when it is not set;
 * getDrawable also throws when the resource resolves to null.
 */
inline fun getString(id: Int): String {
    return Application.context!!.getString(id)
}

inline fun getString(id: Int, vararg args: Any?): String {
    return Application.context!!.getString(id, *args)
}

inline fun getColor(id: Int): Int {
    return ContextCompat.getColor(Application.context!!, id)
}

@JvmName("getStringOf")
inline fun Int.getString(vararg args: Any?): String = Application.context!!.getString(this, *args)

@JvmName("getColorOf")
inline fun Int.getColor(): Int = ContextCompat.getColor(Application.context!!, this)

inline fun getDrawable(id: Int): Drawable {
    return Application.context!!.getDrawable(id)!!
}

/**
 * mutate makes this drawable's state its own, so tint or alpha changes do not spread to other
 * drawables from the same resource.
 */
inline fun getDrawableAsNew(id: Int): Drawable {
    return Application.context!!.getDrawable(id)!!.mutate()
}

/**
 * When ToggleControl.isGovnoDevice is true, the message goes out as notification `showCustomToast`
 * instead of a `Toast`. Otherwise the toast is always shown from the UI handler, so any thread may
 * call this.
 */
fun toast(message: String) {
    if (ToggleControl.isGovnoDevice) {
        NotificationCenter.postNotificationUI(NotificationCenter.showCustomToast, message)
        return
    }

    postUI({
        try {
            Toast.makeText(Application.context, message, Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    })
}

fun toast(messageRes: Int) {
    if (ToggleControl.isGovnoDevice) {
        // The text is resolved first because the notification path carries a string, not a
        // resource id.
        NotificationCenter.postNotificationUI(NotificationCenter.showCustomToast, getString(messageRes))
        return
    }

    postUI({
        try {
            Toast.makeText(Application.context, messageRes, Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    })
}

/**
 * Null is ignored; close failures are reported instead of thrown.
 */
fun Closeable?.closeFix() {
    try { this?.close() } catch (e: Throwable) { sendThrowable(e) }
}

/**
 * A null cursor also counts as empty.
 */
val Cursor?.isEmpty: Boolean
    get() {
        return this == null || count == 0
    }

/**
 * Clears focus, then asks the input method to hide the keyboard for this view's window token;
 * errors are swallowed.
 */
fun View.hideKeyboard() {
    val imm = Application.context!!.systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE)
    try {
        clearFocus()
        imm.hideSoftInputFromWindow(windowToken, 0)
    } catch (e: Throwable) { }
}

fun EditText.showKeyboard() {
    requestFocus()

    // Puts the cursor before the last character; for empty text the index is -1 and the exception
    // is ignored.
    try { setSelection(text.length - 1) } catch (e: Throwable) { }
    try { Application.context!!.systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY) } catch (e: Throwable) { }
}

/**
 * The reified cast throws ClassCastException at the call site when T does not match the service.
 */
inline fun <reified T> systemService(name: String): T {
    return Application.context!!.getSystemService(name) as T
}

inline fun Activity.showKeyboard() {
    this.systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE).also {
        try { it.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY) } catch (e: Throwable) { }
    }
}

inline fun <reified T> Context.systemService(name: String): T {
    return getSystemService(name) as T
}

/**
 * Evicts this URI from Fresco's memory and disk caches, so the next fetch loads it again.
 */
inline fun Uri.clearFromFresco() {
    Application.frescoPipeline.evictFromCache(this)
}

inline fun getPref(name: String): SharedPreferences? {
    return Application.context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
}

/**
 * Does nothing while the fragment has no activity.
 */
fun Fragment.showKeyboardOnView(et: EditText) {
    activity?.showKeyboardOnView(et)
}

fun Fragment.hideKeyboard() {
    activity?.hideKeyboard()
}

/**
 * Targets whichever view holds focus; with no focused view nothing happens.
 */
fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus)
}

/**
 * Applies a 1 px blur offset downward by 1 dp in the black30 color; a null paint is ignored.
 */
fun Paint?.setShadow() {
    if (this == null) return

    setShadow(
        radius = 1f
        ,dx = 0f
        ,dy = dpF(1f)
        ,color = getColor(R.color.black30)
    )
}

/**
 * When ToggleControl.isGovnoDevice is true, the shadow is cleared instead of drawn.
 */
inline fun Paint?.setShadow(radius: Float, dx: Float, dy: Float, color: Int) {
    if (ToggleControl.isGovnoDevice) {
        this?.setShadowLayer(0f, 0f, 0f, 0)
    } else {
        this?.setShadowLayer(radius, dx, dy, color)
    }
}

fun Activity.hideKeyboard(view: View?) {
    view ?: return

    // not laid out yet: try again once the view is drawn
    if (view.measuredWidth == 0) {
        view.runOnDraw { this@hideKeyboard.hideKeyboard(view) }
        return
    }

    // Runs through postUI 100 ms later, so callers on any thread may use it; errors while hiding
    // are ignored.
    postUI({
        val imm = this.systemService<InputMethodManager>(Context.INPUT_METHOD_SERVICE)
        try {
            view.clearFocus()
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Throwable) { }
    }, 100L)
}

/**
 * Focus is requested before the keyboard is toggled so the keyboard targets this field; failures
 * are ignored.
 */
fun Activity.showKeyboardOnView(et: EditText?) {
    et ?: return

    try {
        et.requestFocus()
        showKeyboard()
    } catch (e: Throwable) { }
}

/**
 * Serializes with the app's shared serializer using the runtime class; null becomes an empty
 * string, not "null".
 */
@JvmName("toJsonOf")
inline fun Any?.toJson(): String = this?.let { DataModule.jsonSerializer.toJson(it, it::class.java) } ?: ""

fun toJson(value: Any?): String = value.toJson()

/**
 * Deserializes into T, taken from the reified type at the call site.
 */
inline fun <reified T> String.fromJson(): T? = DataModule.jsonSerializer.fromJson(this, T::class.java)

/**
 * API 24 added the flags overload; older versions use the single-argument form.
 */
fun fromHtml(str: String): Spanned {
    return if (Build.VERSION.SDK_INT >= 24)
        Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
    else Html.fromHtml(str)
}

/**
 * True when the package manager knows the package; an unknown package throws and maps to false.
 */
fun isAppInstalled(appName: String): Boolean
        = try { Application.context!!.packageManager?.getPackageInfo(appName, PackageManager.GET_ACTIVITIES) != null } catch (e: Throwable) { false }

/**
 * True when at least one activity answers a plain intent with this action and supports the default
 * category.
 */
inline fun isIntentAvailable(action: String): Boolean
        = Application.context!!.packageManager?.queryIntentActivities(Intent(action), PackageManager.MATCH_DEFAULT_ONLY)?.any() ?: false

/**
 * Both gradient stops use the same color, so the result is a solid rounded rectangle with the
 * radius in px.
 */
inline fun getRoundDrawable(color: Int, radius: Int): Drawable
        = GradientDrawable().apply { colors = intArrayOf(color, color); cornerRadius = radius.toFloat() }

/**
 * Hands out sequential ids from a stored counter: returns the saved value and stores the next one,
 * so the first call returns 0, then 1, then 2.
 */
inline fun getLastFreeId(): Int {
    val freeId = getIntPref("free_id", 0)
    putIntPref("free_id", freeId + 1)
    return freeId
}

// MARSHALLING

fun Parcelable.marshall(): ByteArray {
    var parcel = Parcel.obtain()
    this.writeToParcel(parcel, 0)
    val byteArray = parcel.marshall()
    parcel.recycle()
    return byteArray
}

/**
 * Rewinds to position 0 because unmarshall leaves it at the end; the caller owns the returned
 * parcel and must recycle it, as parse does.
 */
inline fun unMarshall(bytes: ByteArray): Parcel {
    var parcel = Parcel.obtain()
    parcel.unmarshall(bytes, 0, bytes.size)
    parcel.setDataPosition(0)
    return parcel
}

/**
 * Rebuilds an object from marshall output with its Creator and recycles the parcel; the creator
 * must match the type that wrote the bytes.
 */
inline fun <T> parse(bytes: ByteArray, creator: Parcelable.Creator<T>): T {
    var parcel = unMarshall(bytes)
    val res = creator.createFromParcel(parcel)
    parcel.recycle()
    return res
}

// STACK LIFE CYCLE EVENTS

inline fun CardEventProvider.setState(it: CardEventProvider.Type, from: String) {
    when (it) {
        CardEventProvider.Type.CREATE -> this.onCreate(from)
        CardEventProvider.Type.PAUSE -> this.onPause(from)
        CardEventProvider.Type.RESUME -> this.onResume(from)
        CardEventProvider.Type.DESTROY -> this.onDestroy(from)
        else -> {}
    }
}

inline fun ts() = System.currentTimeMillis()

/**
 * Formats the bytes as one unsigned number in uppercase hex, padded to two digits per byte so
 * leading zero bytes survive: bytes 00 0F give "000F".
 */
inline fun toHex(bytes: ByteArray): String {
    return String.format(
        "%0" + (bytes.size shl 1) + "X",
        BigInteger(1, bytes)
    )
}

/**
 * On failure sleeps 150 ms and retries, up to six attempts in all for loop values 0 to 5; the
 * sleep blocks the calling thread, and a null list is ignored.
 */
fun <T> ArrayList<T>?.clearFix(loop: Int = 0) {
    if (this == null || loop > 5) return

    try {
        clear()
    } catch (e: Throwable) {
        SystemClock.sleep(150L)
        this.clearFix(loop + 1)
    }
}

/**
 * Strips only leading and trailing newlines and spaces, so "\n hi \n" gives "hi" while tabs stay.
 * Null or blank input returns "" before the loops, so each loop always reaches a non-whitespace
 * character.
 */
inline fun CharSequence?.trimFix(): String {
    if (this.isNullOrBlank()) return ""

    var res = this
    while (res!![0] == '\n' || res?.get(0) == ' ') {
        res = res?.subSequence(1, res.length)
    }

    while (res!![res.length - 1] == '\n' || res[res.length - 1] == ' ') {
        res = res.subSequence(0, res.length - 1)
    }

    return res.toString()
}

/**
 * On API 24 and up the first entry of the locale list is used; older versions read the single
 * locale field.
 */
val Context.currentLocale: Locale
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.resources.configuration.locales.get(0)
        } else {
            this.resources.configuration.locale
        }
    }

fun getCurrentLocale(): Locale {
    return Application.context!!.currentLocale
}

/**
 * @return country code using the SIM card of the device. If no SIM card, returns country code relative to user's language settings.
 * Country code in ISO 3166-1 (2 letters in lowercase, ex: "fr"
 */
fun getSimCountryCode(): String {
    val tm = Application.context!!.systemService<TelephonyManager>(Context.TELEPHONY_SERVICE)

    // Tries sources in order: SIM country, then the CDMA property or the network country depending
    // on phone type, then the locale's country; only two-letter results are accepted. If every
    // source fails the result is a single space.
    return tm?.let {
        val simCode = tm.simCountryIso
        if (simCode != null && simCode.length == 2) {
            return@let simCode.lowercase(Locale.ENGLISH)
        }

        if (tm.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            val cdmaCode = getCDMACountryIso().lowercase(Locale.ENGLISH)
            if (cdmaCode.length == 2) {
                return@let cdmaCode
            }
        } else {
            val networkCode = tm.networkCountryIso
            if (networkCode != null && networkCode.length == 2) {
                return@let networkCode.lowercase(Locale.ENGLISH)
            }
        }

        val deviceCode = getDeviceCountryCode()
        if (deviceCode.length == 2) {
            return@let deviceCode.lowercase(Locale.ENGLISH)
        }

        // return here leaves getSimCountryCode itself, not only the let block.
        return " "
    } ?: return " "
}

@SuppressLint("PrivateApi")
fun getCDMACountryIso(): String {
    try {
        val c = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("get", String::class.java)
        val home = (get.invoke(c, "ro.cdma.home.operator.numeric") as String).substring(0, 3)
        when (Integer.parseInt(home)) {
            310, 311, 312, 316 -> return "US"
            204 -> return "NL"
            255 -> return "UA"
            262 -> return "DE"
            232 -> return "AT"
            414 -> return "MM"
            619 -> return "SL"
            450 -> return "KR"
            455 -> return "MO"
            283 -> return "AM"
            634 -> return "SD"
            330 -> return "PR"
            434 -> return "UZ"
            247 -> return "LV"
            460 -> return "CN"
        }
    } catch (ignored: ClassNotFoundException) {
    } catch (ignored: NoSuchMethodException) {
    } catch (ignored: IllegalAccessException) {
    } catch (ignored: InvocationTargetException) {
    } catch (ignored: NullPointerException) {
    } catch (ignored: StringIndexOutOfBoundsException) {
    }

    return " "
}

/**
 * Country of the current locale, lowercased; it is empty when the locale has no country.
 */
inline fun getDeviceCountryCode(): String {
    return getCurrentLocale().country.lowercase(Locale.ENGLISH)
}

/**
 * Crops to the smallest rectangle holding every pixel whose ARGB value is not 0. Example: in a 4x4
 * bitmap with content at (1,1) and (2,3) the crop starts at x 1, y 1 and is 2 wide and 3 tall.
 * Returns null when every pixel is 0, and this bitmap is not recycled.
 */
fun Bitmap.clearTransparent(): Bitmap? {
    val w = width
    val h = height
    val pixels = IntArray(w * h)
    getPixels(pixels, 0, w, 0, 0, w, h)

    var minX = w
    var minY = h
    var maxX = 0
    var maxY = 0
    var found = false
    for (y in 0 until h) {
        for (x in 0 until w) {
            if (pixels[y * w + x] != 0) {
                minX = min(x, minX)
                maxX = max(x, maxX)
                maxY = max(y, maxY)
                minY = min(y, minY)
                found = true
            }
        }
    }

    if (!found) return null

    // bounds.bottom holds minY here, so the crop's y origin is the topmost non-zero row.
    val bounds = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())
    return Bitmap.createBitmap(this, bounds.left.toInt(), bounds.bottom.toInt(), maxX - minX + 1, maxY - minY + 1)
}

/**
 * Returns 0 until a video or audio format is known, and clamps the player's negative unknown
 * duration to 0.
 */
fun SimpleExoPlayer.getDurationFix(): Long {
    if (videoFormat == null && audioFormat == null) {
        return 0L
    }

    return max(0L, duration)
}

/**
 * createScaledBitmap can return this same instance when the size already matches, so recycling is
 * skipped then to keep the result usable.
 */
fun Bitmap.sizeTo(w: Int, h: Int, doRecycle: Boolean = true): Bitmap {
    val resultBitmap = Bitmap.createScaledBitmap(this, w, h, false)
    if (doRecycle && !isRecycled && resultBitmap !== this) {
        recycle()
    }

    return resultBitmap
}

/**
 * Files of 32 bytes or less count as missing; toJpeg, toFile and copyFromAssetsToData judge
 * success this way.
 */
fun File?.existFix(): Boolean {
    return this != null && exists() && length() > 32
}

/**
 * openInputStream may return null, which the !! turns into an exception; the caller must close the
 * stream.
 */
inline fun Uri.openInputStream(): InputStream {
    return Application.context!!.contentResolver.openInputStream(this)!!
}

/**
 * Empty string when this file does not exist.
 */
fun File.parentFileName(): String = if (exists()) parentFile.name else ""

/**
 * Resolves a URI to a local file in stages: file URIs map to their path, and content URIs use the
 * provider's "_data" column as either a file URI or an absolute path. Otherwise a non-web URI is
 * copied into the media cache and an http or https URI is downloaded there. A null URI gives
 * File(""), so callers should check existFix.
 */
fun Uri?.toFile(): File {
    this ?: return File("")

    var file: File? = try {
        val res: File? = when {
            "file".equals(scheme, true) -> File(path!!)
            "content".equals(scheme, true) -> {
                val cursor = Application.context!!.contentResolver.query(this, arrayOf("_data"), null, null, null)
                val found = try {
                    if (cursor != null && cursor.moveToFirst()) {
                        val data: String = cursor.getString(cursor.getColumnIndex("_data"))
                        when {
                            data.startsWith("file://") -> Uri.parse(data).toFile()
                            data.startsWith("/") -> File(data)
                            else -> null
                        }
                    } else {
                        null
                    }
                } finally {
                    cursor.closeFix()
                }
                found
            }
            else -> null
        }
        // length is called only to touch the file; an exception here sends the lookup to the
        // fallbacks.
        res?.length()
        res
    } catch (e: Throwable) {
        null
    }

    // fall back to a copy in the media cache
    if (file == null && !toString().startsWith("http:") && !toString().startsWith("https:")) {
        try {
            // Named "tmp" plus the current time in milliseconds.
            file = File(Application.cacheMediaDir, "tmp" + ts())
            try {
                MediaController.copyFile(this, file)
                file.length()
            } catch (e: Throwable) { }
        } catch (e: Throwable) { }
    }

    if (file == null) {
        try {
            // Only web URIs reach this branch, because the copy branch above excludes them and
            // otherwise leaves file non-null.
            if (toString().startsWith("http:") || toString().startsWith("https:")) {
                file = File(Application.cacheMediaDir, "tmp" + ts())
                try {
                    API.download(toString(), file)
                    file.length()
                } catch (e: Throwable) { }
            }
        } catch (e: Throwable) { }
    }

    return file ?: File("")
}

/**
 * Null when the MIME type is unknown or OkHttp cannot parse it.
 */
inline fun Uri.toMediaType(): MediaType? {
    return MediaController.getMimeType(this)?.toMediaTypeOrNull()
}

inline fun File.toMediaType(): MediaType? {
    return MediaController.getMimeType(this)?.toMediaTypeOrNull()
}

/**
 * Null in gives null; otherwise the body streams the file with its detected type, which may itself
 * be null.
 */
fun asRequestBody(file: File?): RequestBody? {
    return file?.asRequestBody(file.toMediaType())
}

/**
 * Wraps a JSON string as a UTF-8 application/json body; null in gives null.
 */
fun asRequestBody(json: String?): RequestBody? {
    return json?.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
}

/**
 * Both layer-type helpers do nothing when ToggleControl.isGovnoDevice is true.
 */
fun enableHardwareAcceleration(view: View?) {
    if (view == null || ToggleControl.isGovnoDevice) return

    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
}

fun disableHardwareAcceleration(view: View?) {
    if (view == null || ToggleControl.isGovnoDevice) return

    view.setLayerType(View.LAYER_TYPE_NONE, null)
}

/**
 * Removes hardware acceleration only when ToggleControl.isGovnoDevice is true.
 */
fun checkHardwareAcceleration(window: Window?) {
    if (window == null || !ToggleControl.isGovnoDevice) return

    window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
}

fun Activity.checkHardwareAcceleration() {
    checkHardwareAcceleration(window)
}

fun checkHardwareAcceleration(dialog: Dialog?) {
    checkHardwareAcceleration(dialog?.window)
}

/**
 * True only for ConnectionResult.SUCCESS; a missing, disabled or outdated services package gives
 * false.
 */
fun isPlayServicesAvailable(): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    return googleApiAvailability.isGooglePlayServicesAvailable(Application.context!!) == ConnectionResult.SUCCESS
}

/**
 * Cancels every queued or running call on the client's dispatcher whose request tag equals tag;
 * call is only checked for null, and a null or blank tag does nothing.
 */
fun cancel(call: Response?, client: OkHttpClient, tag: String?) {
    if (call == null || tag.isNullOrBlank()) return

    client.dispatcher.queuedCalls().forEach {
        if (it.request().tag() == tag) {
            it.cancel()
        }
    }

    client.dispatcher.runningCalls().forEach {
        if (it.request().tag() == tag) {
            it.cancel()
        }
    }
}

/**
 * Compresses to JPEG at quality 80, by default into a timestamped file in the private folder, then
 * recycles this bitmap, so it must not be drawn afterwards. Returns the file only when it holds
 * more than 32 bytes; errors are reported.
 */
fun Bitmap?.toJpeg(targetFile: File = File(Blaster.getPrivateFolder(), "image" + ts() + ".jpg")): File? {
    this ?: return null

    try {
        val stream = FileOutputStream(targetFile)
        compress(Bitmap.CompressFormat.JPEG, 80, stream)
        stream.close()
        if (!isRecycled) {
            recycle()
        }
    } catch (e: Throwable) {
        sendThrowable(e)
    }

    return if (targetFile.existFix()) targetFile else null
}

/**
 * PNG counterpart at quality 100, which PNG ignores since it is lossless; the same recycling and
 * size check apply.
 */
fun Bitmap?.toFile(targetFile: File = File(Blaster.getPrivateFolder(), "image" + ts() + ".png")): File? {
    this ?: return null

    try {
        val stream = FileOutputStream(targetFile)
        compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.close()
        if (!isRecycled) {
            recycle()
        }
    } catch (e: Throwable) {
        sendThrowable(e)
    }

    return if (targetFile.existFix()) targetFile else null
}

/**
 * Sends a one-property payload when key is non-null, otherwise the bare event.
 */
fun logEvent(name: String, key: String? = null, value: Any? = null) {
    if (key != null) {
        val bundle = JSONObject()
        bundle.put(key, value)

        sendAnalEvent(name, bundle)
    } else {
        sendAnalEvent(name)
    }
}

/**
 * Every analytics event from this file goes to the default Amplitude instance; a null bundle means
 * no properties.
 */
private fun sendAnalEvent(name: String, bundle: JSONObject? = null) {
    Amplitude.getInstance().logEvent(name, bundle)
}

/**
 * Params are passed as given; null sends the event without values.
 */
inline fun logAppsFlyerEvent(name: String, params: Map<String, Any?>? = null) {
    AppsFlyerLib.getInstance().logEvent(Application.context, name, params)
}

inline fun logFBEvent(name: String, params: Bundle? = null) {
    fbLogger.logEvent(name, params)
}

/**
 * createBitmap sizes the result to the rotated bounds, so 90 degrees on 100x50 gives 50x100. On
 * success the source is recycled; on failure the untouched source is returned, and 0 degrees
 * returns this same bitmap.
 */
fun Bitmap?.rotate(degrees: Float): Bitmap? {
    this ?: return null

    if (degrees == 0f) return this

    val matrix = Matrix()
    matrix.preRotate(degrees)
    var transBitmap: Bitmap? = this
    try {
        transBitmap = Bitmap.createBitmap(
            this, 0, 0, this.width, this.height,
            matrix, false
        )
        if (!isRecycled) {
            recycle()
        }
    } catch (e: Throwable) {
        sendThrowable(e)
    }

    return transBitmap
}

/**
 * Opens this app's details page in system settings; only a missing settings activity is handled,
 * with a toast, and context!! requires the fragment to be attached.
 */
fun Fragment.openAppSettings() {
    try {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        intent.data = Uri.parse("package:${this.context!!.packageName}")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        loge(message = "Can't open app settings", throwable = e)
        toast(R.string.toast_error_internal)
    }
}

/**
 * Blocks until the process ends; exit code 0 means success, and a null process counts as failed.
 */
fun Process?.success(): Boolean {
    this ?: return false

    return waitFor() == 0
}

/**
 * exitValue throws while the process runs, so a throw means not finished; a null process counts as
 * finished.
 */
fun Process?.isCompleted(): Boolean {
    this ?: return true

    try {
        exitValue()
        return true
    } catch (e: Throwable) {
    }

    return false
}

/**
 * Waits for the process, returns stdout on success and stderr otherwise, then destroys it;
 * statusSuccess, when given, replaces the exit-code check.
 */
fun Process?.result(statusSuccess: Boolean? = null): String {
    this ?: return ""

    var errorRead: String? = null
    while (!this.isCompleted()) {
        Log.d("FFMPEGGlobalLog", "wait response")

        if (this.isCompleted()) break

        // Reads stderr once to its end, which blocks until the process closes it; the saved text
        // is reused below because the stream is then drained.
        if (errorRead == null) errorRead = this.errorStream.string()
        Log.d("FFMPEGGlobalLog", "progress: " + errorRead)
    }

    // success() waits for exit again; with statusSuccess supplied it is not called.
    val isSuccessStatus = statusSuccess ?: this.success()
    var result = inputStream.string()
    val errorResult = errorRead ?: errorStream.string()

    Log.d("FFMPEGGlobalLog", "inputString: $result")
    Log.d("FFMPEGGlobalLog", "errorString: $errorResult")

    if (!isSuccessStatus) {
        result = errorResult
    }

    try {
        destroy()
    } catch (e: Throwable) {
        sendThrowable(e)
    }

    return result
}

/**
 * Joins lines with no separator, so "a\nb" becomes "ab"; reader and stream are closed afterwards,
 * and null gives "".
 */
fun InputStream?.string(): String {
    this ?: return ""

    val result = StringBuilder()
    this.bufferedReader().use { reader ->
        var line: String? = reader.readLine()
        while (line != null) {
            result.append(line);
            line = reader.readLine()
        }
    }

    return result.toString()
}

/**
 * Copies an asset into the app's files dir under toData and returns it. Without force, an existing
 * file over 32 bytes is reused; with force, it is written again. Any failure is reported and gives
 * null.
 */
fun copyFromAssetsToData(fromAssets: String, toData: String, force: Boolean = false): File? {
    val outFile = File(Application.fileDir, toData)
    try {
        if (force) {
            // deleteOnExit only schedules removal when the VM exits; the copy below still
            // overwrites the file now.
            outFile.deleteOnExit()
        } else if (outFile.existFix()) {
            return outFile
        }

        val inStream = Application.context!!.assets.open(fromAssets)
        val outStream = outFile.outputStream()
        inStream.use {
            outStream.use {
                // use closes both streams even if the copy throws; data moves in 8 KB chunks.
                inStream.copyTo(outStream, 8192)
            }
        }
    } catch (e: Throwable) {
        sendThrowable(e)
        return null
    }

    return if (outFile.existFix()) outFile else null
}

/**
 * Sets or clears the flag bits and assigns the attributes back, which the window needs in order to
 * apply the change. Example: flags 0b0101 with bits 0b0100 turned off gives 0b0001.
 */
fun setWindowFlag(window: Window?, bits: Int, on: Boolean) {
    window?.also {
        val winParams = it.attributes ?: return
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }

        it.attributes = winParams
    }
}

fun setWindowFlag(activity: Activity?, bits: Int, on: Boolean) {
    activity?.window?.let { setWindowFlag(it, bits, on) }
}

/**
 * Null when the context is null or is not backed by a MainActivity.
 */
fun getFragmentManager(context: Context?): FragmentManager? {
    return context?.let {
        activity(context)?.supportFragmentManager
    }
}

fun getFragmentManager(view: View?): FragmentManager? {
    return view?.let {
        view.context?.let {
            getFragmentManager(view.context)
        }
    }
}

/**
 * Judges only by the intent's MIME type: any image/ or video/ type counts, and a null type gives
 * false.
 */
fun isFromGallery(data: Intent?): Boolean {
    data ?: return false

    val type: String? = data.type
    val isImage = type != null && type!!.startsWith("image/")
    val isVideo = type != null && type!!.startsWith("video/")
    return isImage || isVideo
}

/**
 * Puts plain text with an empty label on the clipboard; nothing happens when the service is
 * unavailable.
 */
fun copyToClipboard(value: String) {
    ContextCompat.getSystemService(Application.context!!, ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("", value))
}

/**
 * Decodes the stream with default options and reads the resulting width and height from them;
 * errors are reported and give null.
 */
fun Uri.getImageSize(): ImageSize? {
    var size: ImageSize? = null
    try {
        val options = BitmapFactory.Options()
        Application.context!!.contentResolver.openInputStream(this)?.use { stream ->
            BitmapFactory.decodeStream(
                stream,
                null,
                options
            )
        }

        size = ImageSize(options.outWidth, options.outHeight)
    } catch (e: Throwable) {
        sendThrowable(e)
    }
    return size
}

/**
 * Decodes the full image; a missing stream or a decode failure gives null, and exceptions are also
 * reported.
 */
fun Uri.getBitmap(): Bitmap? {
    return try {
        Application.context!!.contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Throwable) {
        Log.e("SlideShowNew", "getBitmap")
        sendThrowable(e)
        null
    }
}

/**
 * Recycles at most once; null and already recycled bitmaps are ignored.
 */
fun Bitmap?.recycleFix() {
    try {
        if (this != null && !this.isRecycled) {
            this.recycle()
        }
    } catch (e: Throwable) {
        sendThrowable(e)
    }
}

/**
 * Writes JPEG at quality 80 into the given file without recycling this bitmap; true means no
 * exception was thrown, not that compress reported success.
 */
fun Bitmap.toFile (file: File): Boolean {
    return try {
        val outputStream = FileOutputStream(file)
        this.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        outputStream.closeFix()
        true
    } catch (e: Throwable) {
        sendThrowable(e)
        false
    }
}

/**
 * Prefixes the number and picks one of three plural forms from its last digits: 1 gives form 0, 2
 * to 4 give form 1, and 0 or 5 to 9 give form 2, while 11 to 19 always give form 2. Examples: 1
 * and 21 use titles[0], 3 uses titles[1], 12 and 25 use titles[2]. At least three titles are
 * needed.
 */
fun declOfNum(count: Long, vararg titles: Int): String {
    val cases = intArrayOf(2, 0, 1, 1, 1, 2)
    return String.format(
        "%d %s", count, getString(
            titles[if (5 > count % 100 || 19 < count % 100) cases[min(
                count % 10,
                5
            ).toInt()] else 2]
        )
    )
}

/**
 * Lowercase 32-digit MD5 hex of the string's UTF-8 bytes, zero-padded on the left.
 */
fun String.md5() =
    String.format(
        "%032x",
        BigInteger(1, MessageDigest.getInstance("MD5").digest(this.toByteArray()))
    )

/**
 * Builds "<id>_<md5 of the last path segment>"; a URI without path segments throws.
 */
fun Uri.nameById(id: Any): String
        = String.format("%s_%s", "$id", lastPathSegment!!.md5())

/**
 * Grows or shrinks the rectangle about its centre: width 100 at scale 1.2 moves left and right out
 * by 10 each, giving 120, and scale 1 leaves it unchanged.
 */
inline fun RectF.scale(scale: Float) {
    val cardW = right - left
    val cardH = bottom - top
    val scaleWb = cardW * (scale - 1) / 2f
    val scaleHb = cardH * (scale - 1) / 2f

    top -= scaleHb
    bottom += scaleHb
    left -= scaleWb
    right += scaleWb
}

/**
 * Parses the first run of digits and minus signs: "abc-12x" gives -12 and "v3.5" gives 3. A run
 * that is not a valid Int, such as "1-2" or one beyond Int range, is reported and gives 0, as does
 * null or blank input.
 */
fun CharSequence?.parseInt(): Int {
    if (this.isNullOrBlank()) {
        return 0
    }

    var result: Int = 0

    try {
        val matcher = pattern.matcher(this)
        result = if (matcher.find()) {
            matcher.group(0).toInt()
        } else {
            0
        }
    } catch (e: Throwable) {
        sendThrowable(Throwable("value: $this ; $e"))
    }

    return result
}

/**
 * Long counterpart with the same matching and error rules.
 */
fun CharSequence?.parseLong(): Long {
    if (this.isNullOrBlank()) {
        return 0L
    }

    var result = 0L

    try {
        val matcher = pattern.matcher(this)
        result = if (matcher.find()) {
            matcher.group(0).toLong()
        } else {
            result
        }
    } catch (e: Throwable) {
        sendThrowable(Throwable("value: $this ; $e"))
    }

    return result
}

/**
 * "yes" and "true" in any letter case give true; everything else, including null and blank, gives
 * false.
 */
fun parseBoolean(value: String?): Boolean {
    return if (value.isNullOrBlank()) {
        false
    } else if (value == "yes") {
        true
    } else {
        value.toBoolean()
    }
}

/**
 * Missing metadata and extraction errors both give ""; errors are also reported.
 */
inline fun MediaMetadataRetriever.getStringValue(value: Int): String {
    var result = ""
    try {
        result = extractMetadata(value) ?: ""
    } catch (e: Throwable) {
        sendThrowable(e)
    }

    return result
}

/**
 * The Int, Long and Boolean readers parse that string, so missing metadata reads as 0 or false.
 */
inline fun MediaMetadataRetriever.getIntValue(value: Int): Int = getStringValue(value).parseInt()

inline fun MediaMetadataRetriever.getLongValue(value: Int): Long = getStringValue(value).parseLong()

inline fun MediaMetadataRetriever.getBoolValue(value: Int): Boolean = parseBoolean(getStringValue(value))

/**
 * Picks the 1024-based unit from the logarithm and keeps one decimal: 1536 gives a ratio of about
 * 1.06, unit index 1, so "1.5 kB", and 500 gives "500 B". Zero and negative sizes give "0";
 * separators follow the default locale.
 */
fun Long.toReadableFileSize(): String {
    if (0L >= this) return "0"

    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    val digitGroups = (log10(toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(this / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}

/**
 * Shallow copy into a new ArrayList; the elements themselves are shared.
 */
fun <T> List<T>.copy(): ArrayList<T> {
    val res = ArrayList<T>(size)
    forEach { res.add(it) }

    return res
}

/**
 * Opens a chooser for a mailto intent prefilled with the developer address, a subject and an
 * account and device summary built from settings_contact_email_info; when no app can take it, an
 * alert explains that instead.
 */
fun Context.sendEmailToDev() {
    try {
        startActivity(Intent.createChooser(Intent()
            .setAction(Intent.ACTION_SENDTO)
            .setData(Uri.parse("mailto:"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Intent.EXTRA_TEXT,
                "\n" + getString(
                    R.string.settings_contact_email_info
                    ,"${AccountManager.user.id}"
                    ,Build.MODEL
                    ,Build.VERSION.RELEASE
                    ,BuildConfig.VERSION_NAME
                    ,BuildConfig.VERSION_CODE.toString()
                ) + "\n\n")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.dev_email)))
            .putExtra(Intent.EXTRA_SUBJECT, "Blaster Android"),
            getString(R.string.settings_contact_email_popup)
        ))
    } catch (e: ActivityNotFoundException) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.toast_error_internal)
        dialog.setMessage(fromHtml(getString(R.string.settings_contact_email_no_apps)))
        dialog.setCancelable(true)
        dialog.setPositiveButton(R.string.general_gotit, null).show()
    }
}

/**
 * Copies the same account and device summary to the clipboard, then opens the support link,
 * preferring the first messenger package, then the second, and otherwise leaving the package unset
 * so any handler may open it. The toast is shown even when the fragment has no activity and
 * nothing opens.
 */
fun Fragment.openTelegramChat() {
    try {
        val telegramApp = "org.thunderdog.challegram"
        copyToClipboard(
            getString(
                R.string.settings_contact_email_info
                ,"${AccountManager.user.id}"
                ,Build.MODEL
                ,Build.VERSION.RELEASE
                ,BuildConfig.VERSION_NAME
                ,BuildConfig.VERSION_CODE.toString()
            )
        )

        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support-chat.example/bot")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                setPackage(if (isAppInstalled(telegramApp)) {
                    telegramApp
                } else {
                    if (isAppInstalled("org.telegram.messenger")) "org.telegram.messenger" else null
                })
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * Same steps: summary to the clipboard, then the link, pinned to the named app only when it is
 * installed; only ActivityNotFoundException is handled.
 */
fun Fragment.openVkChat() {
    try {
        copyToClipboard(
            getString(
                R.string.settings_contact_email_info
                ,"${AccountManager.user.id}"
                ,Build.MODEL
                ,Build.VERSION.RELEASE
                ,BuildConfig.VERSION_NAME
                ,BuildConfig.VERSION_CODE.toString()
            )
        )

        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vk-chat.example/app")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (isAppInstalled("com.vkontakte.android")) {
                    setPackage("com.vkontakte.android")
                }
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * Same as openVkChat, with a different link and package.
 */
fun Fragment.openFbChat() {
    try {
        copyToClipboard(
            getString(
                R.string.settings_contact_email_info
                ,"${AccountManager.user.id}"
                ,Build.MODEL
                ,Build.VERSION.RELEASE
                ,BuildConfig.VERSION_NAME
                ,BuildConfig.VERSION_CODE.toString()
            )
        )

        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://fb-chat.example/app")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (isAppInstalled("com.facebook.orca")) {
                    setPackage("com.facebook.orca")
                }
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * Opens the page link without copying anything, pinned to the app when it is installed.
 */
fun Fragment.openInstagram() {
    try {
        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://photos.example/app/")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (isAppInstalled("com.instagram.android")) {
                    setPackage("com.instagram.android")
                }
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * Same as openInstagram, with a different link and package.
 */
fun Fragment.openVk() {
    try {
        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vk-page.example/app")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (isAppInstalled("com.vkontakte.android")) {
                    setPackage("com.vkontakte.android")
                }
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * Uses an app-specific scheme that wraps a web link; when no app can handle it, the catch shows
 * the error toast.
 */
fun Fragment.openFb() {
    try {
        activity?.also { fragmentActivity ->
            fragmentActivity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("fb://facewebmodal/f?href=" + "https://fb-page.example/app")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                if (isAppInstalled("com.facebook.katana")) {
                    setPackage("com.facebook.katana")
                }
            })
        }

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * A plain message dialog with one dismiss button. A null context shows nothing.
 */
fun alert(context: Context?, message: String) {
    context ?: return
    AlertDialog.Builder(context, R.style.AppAlertDialog)
        .setMessage(message)
        .setPositiveButton(R.string.general_gotit, null)
        .show()
}

/**
 * Builds the contact sheet with the first messenger, the optional second item only when
 * isNeedShowVkBtn is true, then the third channel and email. Clicks dispatch by the item's string
 * id and always dismiss the sheet; requireActivity and requireContext throw when the fragment is
 * detached.
 */
fun Fragment.contactMeDialog() {
    BottomSheetDialog.showList(
        requireActivity(),
        R.string.profile_options_contact,
        R.string.settings_contact_desc,
        mutableListOf<SheetItem>().apply {
            add(SheetItem(R.string.settings_contact_tg, R.drawable.ic_settings_help_telegram))
            if (isNeedShowVkBtn()) {
                add(SheetItem(R.string.settings_contact_vk, R.drawable.ic_settings_help_vk))
            }
            add(SheetItem(R.string.settings_contact_fb, R.drawable.ic_settings_help_fb))
            add(SheetItem(R.string.settings_contact_email, R.drawable.ic_settings_help_email))
        },
        object : OnBottomSheetItemClickListener {
            override fun onSheetItemClick(dialog: BottomSheetDialog, itemRes: Int, isSelected: Boolean) {
                when (itemRes) {
                    R.string.settings_contact_tg -> this@contactMeDialog.openTelegramChat()
                    R.string.settings_contact_vk -> this@contactMeDialog.openVkChat()
                    R.string.settings_contact_fb -> this@contactMeDialog.openFbChat()
                    R.string.settings_contact_email -> this@contactMeDialog.requireContext().sendEmailToDev()
                }

                dialog.dismiss()
            }
        }
    )
}

/**
 * True for strings starting with the listed prefixes, some with an underscore and "ro" and "uz"
 * without, or for exact entries of ruLocales; "ru_ru" matches by prefix and "kz" by the list.
 */
private fun isRuLocaleInner(locale: String) =
    (locale.startsWith("ru_") || locale.startsWith("uk_") || locale.startsWith("be_") || locale.startsWith("kk_")
            || locale.startsWith("ro") || locale.startsWith("uz") || locale.startsWith("ky_") || locale in ruLocales)

/**
 * Checks the lowercased current locale, the SIM-based country and the locale's country; the single
 * space that getSimCountryCode returns on failure matches none of the rules.
 */
fun isRuzke(): Boolean {
    val currLang = getCurrentLocale().toString().lowercase(Locale.getDefault())
    val simCountry = getSimCountryCode()
    val devCountry = getDeviceCountryCode()

    return isRuLocaleInner(currLang) || isRuLocaleInner(simCountry) || isRuLocaleInner(devCountry)
}

/**
 * Shares plain text through a chooser; the target is pinned to packageName only when that package
 * is installed, otherwise any app may receive it.
 */
fun Context.shareText(text: String, packageName: String? = null) {
    try {
        startActivity(Intent.createChooser(Intent().apply {
            if (packageName != null && isAppInstalled(packageName)) {
                setPackage(packageName)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }, null))

        toast(R.string.toast_opening)
    } catch (e: ActivityNotFoundException) {
        toast(R.string.toast_error_internal)
    }
}

/**
 * A BitmapDrawable returns its own bitmap at its own size, ignoring size; other drawables are
 * drawn into a new ARGB_8888 bitmap of that size, and null gives a blank transparent one.
 */
fun Drawable?.toBitmap(size: Size): Bitmap = if (this is BitmapDrawable) {
    bitmap
} else {
    Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply {
        this@toBitmap?.also { drawable ->
            val canvas = Canvas(this)
            drawable.setBounds(0, 0, size.width, size.height)
            drawable.draw(canvas)
        }
    }
}

/**
 * Square form of toBitmap.
 */
fun Drawable?.toBitmap(size: Int): Bitmap = toBitmap(Size(size, size))

/**
 * Does nothing when no action or id is given. It first tries `byAction`. Then "profile", "feed"
 * and "chat" post notification `tabTo` with tab index 0, 1 or 2. Otherwise `postId` takes priority
 * over `beatId`.
 */
fun Context.openFragmentByAction(action: String?, beatId: Long = 0L, postId: Long = 0L) {
    if (action == null && beatId == 0L && postId == 0L) {
        return
    }

    // byAction yields a fragment for known actions, which is added at once; only a null result
    // falls through to the tab and id cases.
    if (cool.blaster.app.Fragment.byAction(action)?.also { addFragment(this, it) } == null) {
        when (action) {
            "profile" -> NotificationCenter.postNotification(NotificationCenter.tabTo, 0)
            "feed" -> NotificationCenter.postNotification(NotificationCenter.tabTo, 1)
            "chat" -> NotificationCenter.postNotification(NotificationCenter.tabTo, 2)
            else -> if (postId > 0L) {
                addFragment(this, StreamPagerFragment.newInstance(postId))
            } else if (beatId > 0L) {
                addFragment(this, IdeaDetailsFragment.newInstance(beatId))
            }
        }
    }
}

/**
 * Wraps this drawable with insets in px; the inner drawable is drawn inside the wrapper's bounds
 * shrunk by these amounts.
 */
inline fun Drawable.withInsets(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): InsetDrawable
        = InsetDrawable(this, left, top, right, bottom)

/**
 * Replaces the first occurrence of target with sp and keeps sp's spans, so "Hi %s!" with "Bob"
 * gives "Hi Bob!"; when target is absent, this same sequence comes back unchanged.
 */
fun CharSequence.insertSpan(sp: CharSequence, target: String = "%s"): CharSequence {
    val start = indexOf(target)
    if (start == -1) {
        return this
    }

    return SpannableStringBuilder().apply {
        append(this@insertSpan, 0, start)
        append(sp)
        append(this@insertSpan, start + target.length, this@insertSpan.length)
    }
}

//endregion
