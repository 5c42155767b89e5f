/*
 * Extension helpers for Android views and related framework types. They cover unit conversion,
 * layout inflation, visibility and fade helpers, text and font styling, click throttling,
 * RecyclerView position checks, Fresco image requests and a few touch and lifecycle hooks. The
 * dp/sp family routes every conversion through pixelsOf, which picks display metrics from whatever
 * receiver it is called on. All withLock wrappers and the onClick helper share one lazily created
 * TimeoutLock, so a tap handled on one view can suppress a tap on any other wrapped view until the
 * lock clears. The remaining helpers are independent and hold no state of their own.
 */
package cool.blaster.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cool.ToggleControl
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.ui.widget.SimpleDraweeView
import cool.emoji.Emoji

import java.io.File

const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT

var isAppOnScreen: Boolean = false

val accelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()

/**
 * One process-wide lock shared by every listener wrapped with withLock, by onClick and by the two
 * query functions below. It is built with 600 on first use.
 */
private val viewExtClickLock: TimeoutLock by lazy {
    TimeoutLock(600)
}

/**
 * Reads the platform dimen named status_bar_height from the view's resources. It returns 0 in
 * layout preview (isInEditMode) or when the identifier lookup yields 0, meaning not found.
 */
@Suppress("DEPRECATION")
val View.statusBarHeight: Int
    get() {
        if (isInEditMode) return 0

        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

/**
 * For receivers without their own version (fragments, activities, layout params): the app-wide
 * StatusBarHeight. Views and WindowInsets keep their more specific versions.
 */
val Any.statusBarHeight: Int
    get() = StatusBarHeight

/**
 * Same fallback as Any.statusBarHeight, reading the app-wide NavigationBarHeight.
 */
val Any.navigationBarHeight: Int
    get() = NavigationBarHeight

/**
 * Function forms of the WindowInsets properties, for insets blocks that call them as methods.
 */
fun WindowInsets.getStatusBarHeight(): Int = statusBarHeight

fun WindowInsets.getKeyboardHeight(): Int = keyboardHeight

fun WindowInsets.isKeyboardShowed(): Boolean = isKeyboardShowed

fun View.getWindowInsets(): WindowInsets? = windowInsets

/**
 * Same as View.doOnApplyWindowInsets, with the view passed as an argument.
 */
fun doOnApplyWindowInsets(view: View, block: WindowInsets.(view: View, initialPadding: Rect) -> Unit) {
    view.doOnApplyWindowInsets(block)
}

/**
 * Passes this group as parent, so the layout's root LayoutParams are generated from it even when
 * attachToRoot is false.
 */
fun ViewGroup.inflate(@LayoutRes layoutResId: Int, attachToRoot: Boolean = false, @StyleRes theme: Int? = null): View {
    return context.inflate(layoutResId, this, attachToRoot, theme)
}

/**
 * With a null parent, LayoutInflater ignores the layout_* attributes on the inflated root.
 */
fun View.inflate(@LayoutRes layoutResId: Int, @StyleRes theme: Int? = null): View {
    return context.inflate(layoutResId, null, false, theme)
}

fun Context.inflate(@LayoutRes layoutResId: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false, @StyleRes theme: Int? = null): View {
    // A non-null theme is overlaid on the caller's theme through ContextThemeWrapper; without one
    // the context is used unchanged.
    val context = if (theme != null) ContextThemeWrapper(this, theme) else this
    val inflater = LayoutInflater.from(context)
    return inflater.inflate(layoutResId, parent, attachToRoot)
}

/**
 * Every Int/Float variant funnels into pixelsOf. Results are truncated, not rounded: at density
 * 1.5, dp(3) gives 4.5, which becomes 4.
 */
fun <T> T.dp(value: Int): Int = dp(value.toFloat()).toInt()

fun <T> T.dp(value: Float): Int = dpF(value).toInt()

fun <T> T.dpF(value: Int): Float = dpF(value.toFloat())

fun <T> T.dpF(value: Float): Float = pixelsOf(value, TypedValue.COMPLEX_UNIT_DIP)

/**
 * Truncates like dp. At scaledDensity 2.0, sp(7) is 14.0, which becomes 14.
 */
fun <T> T.sp(value: Int): Int = spF(value).toInt()

fun <T> T.spF(value: Int): Float = pixelsOf(value.toFloat(), TypedValue.COMPLEX_UNIT_SP)

/**
 * Metrics come from the receiver when it is a Context, View, Fragment or ViewHolder. Any other
 * receiver, including null, falls back to Resources.getSystem(). Example: COMPLEX_UNIT_DIP with
 * value 10 at density 2.0 yields 20f.
 */
fun <T> T.pixelsOf(value: Float, dimension: Int): Float {
    val displayMetrics: DisplayMetrics = when (this) {
        is Context -> resources.displayMetrics
        is View -> resources.displayMetrics
        is Fragment -> resources.displayMetrics
        is RecyclerView.ViewHolder -> itemView.resources.displayMetrics
        else -> Resources.getSystem().displayMetrics ?: throw IllegalStateException("context not found".toString())
    }

    return TypedValue.applyDimension(dimension, value, displayMetrics)
}

fun View.getColor(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(context, resId)
}

/**
 * When size is null, the TextView's current textSize in pixels, truncated to Int, is used as the
 * emoji size. The parsed result is returned so callers can inspect it after the text is set.
 */
fun TextView.setTextWithEmoji(messageText: CharSequence, size: Int? = null, parsingLottie: Boolean = false): Emoji.ParsedEmoji {
    val parsedEmoji = if (size != null) {
        Emoji.replaceEmoji(messageText, size, false, parsingLottie)
    } else {
        Emoji.replaceEmoji(messageText, textSize.toInt(), false, parsingLottie)
    }

    text = parsedEmoji.text
    return parsedEmoji
}

fun setScale(view: View?, scale: Float) {
    view?.run {
        scaleY = scale
        scaleX = scale
    }
}

/**
 * Reports scaleY only, and 0 for a null view.
 */
fun getScale(view: View?): Float {
    return view?.scaleY ?: 0f
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * Returns early when already VISIBLE, so a visible view is not flashed back to alpha 0. Otherwise
 * alpha is zeroed before the view is shown, so the fade starts from transparent.
 */
fun View.animateShow() {
    if (visibility == View.VISIBLE) {
        return
    }

    alpha = 0f
    visibility = View.VISIBLE
    AnimationController.newInstance()
            .alpha(this, 1f)
            .setDuration(150)
            .start()
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.visible() = show()

fun View.shown() = show()

/**
 * Maps to INVISIBLE, not GONE, so the view keeps its layout space.
 */
fun View.invisible() = hide()

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.disable() {
    isEnabled = false
}

fun View.enable() {
    isEnabled = true
}

/**
 * Acts only on a VISIBLE view. The switch to GONE sits in the block handed to start, so the view
 * keeps its space until that block runs.
 */
fun View.animateGone() {
    if (visibility != View.VISIBLE) {
        return
    }

    AnimationController.newInstance()
            .alpha(this, 0f)
            .setDuration(150)
            .start {
                visibility = View.GONE
            }
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * Unlike animateGone there is no visibility check. Alpha is forced to 1 first, then faded, and the
 * block sets INVISIBLE.
 */
fun View.animateHide() {
    alpha = 1f
    AnimationController.newInstance()
            .alpha(this, 0f)
            .setDuration(150)
            .start {
                visibility = View.INVISIBLE
            }
}

/**
 * Goes through the shared click lock, so rapid repeat taps, even on different views, are dropped
 * while it is held.
 */
fun View.onClick(block: (View) -> Unit) {
    setOnClickListenerWithLock { view ->
        block(view)
    }
}

/**
 * Argument forms of the keyboard helpers in Ex.kt.
 */
fun hideKeyboard(view: View?) {
    view?.hideKeyboard()
}

fun hideKeyboard(activity: Activity) {
    activity.hideKeyboard()
}

fun hideKeyboard(fragment: androidx.fragment.app.Fragment) {
    fragment.hideKeyboard()
}

fun showKeyboard(editText: EditText) {
    editText.showKeyboard()
}

fun cancel(runnable: Runnable) {
    runnable.cancel()
}

/**
 * setSingleLine, maxLines and setLines are all applied to pin the view to one line, and overflow
 * is cut with a trailing ellipsis.
 */
fun TextView.oneLine() {
    setSingleLine()
    maxLines = 1
    setLines(1)
    ellipsize = TextUtils.TruncateAt.END
}

/**
 * Defaults: radius 1, no horizontal offset, 1dp downward offset, color R.color.black30.
 */
fun TextView?.setShadow() {
    setShadow(1f, 0f, dpF(1f), getColor(R.color.black30))
}

/**
 * When ToggleControl.isGovnoDevice is true, the shadow layer is cleared with a zero radius instead
 * of the requested one. A null receiver does nothing.
 */
fun TextView?.setShadow(radius: Float, dx: Float, dy: Float, shadowColor: Int) {
    if (!ToggleControl.isGovnoDevice) {
        this?.setShadowLayer(radius, dx, dy, shadowColor)
    } else {
        this?.setShadowLayer(0f, 0f, 0f, 0)
    }
}

/**
 * Each font helper skips loading in edit mode, leaving the preview's default typeface in place.
 */
fun TextView.fontRobotoRegular() {
    if (!isInEditMode) {
        typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
    }
}

fun TextView.fontRobotoMedium() {
    if (!isInEditMode) {
        typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
    }
}

fun TextView.fontRobotoBlack() {
    if (!isInEditMode) {
        typeface = ResourcesCompat.getFont(context, R.font.roboto_black)
    }
}

fun TextView.fontRobotoBlackItalic() {
    if (!isInEditMode) {
        typeface = ResourcesCompat.getFont(context, R.font.roboto_black_italic)
    }
}

fun TextView.fontGoogleSansMedium() {
    if (!isInEditMode) {
        typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
    }
}

/**
 * Returning false leaves the event unconsumed, so normal click and scroll handling still sees it.
 * The block runs for every event: down, move, up.
 */
fun View.onTouch(block: () -> Unit) {
    setOnTouchListener { _, _ ->
        block()
        false
    }
}

/**
 * The parameter is in sp. For example, 16 keeps the text at 16sp across font-scale settings.
 */
fun TextView.setTextSize(sp: Int) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
}

/**
 * add is in sp and becomes extra pixels, with the multiplier left at 1. Example: add 4 at
 * scaledDensity 2 gives 8px between lines.
 */
fun TextView.setLineSpacing(add: Float) {
    val spacingPxSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            add,
            context.resources.displayMetrics
    )

    setLineSpacing(spacingPxSize, 1f)
}

/**
 * Only the matching actionId is consumed (true). Any other action returns false so the default IME
 * behavior still happens.
 */
fun EditText.actionListener(action: Int, block: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == action) {
            block()
            return@setOnEditorActionListener true
        }

        return@setOnEditorActionListener false
    }
}

/**
 * Adds a watcher and does not replace one. Calling this twice makes both actions run on every
 * edit.
 */
fun EditText.afterTextChanged(action: (Editable?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            action(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
}

fun View.setPadding(value: Int) {
    setPadding(value, value, value, value)
}

/**
 * Coordinates are relative to the window, not the screen, returned as (x, y).
 */
fun View.getPositionOnWindow(): Pair<Float, Float> {
    val position = IntArray(2)
    getLocationInWindow(position)
    return position[0].toFloat() to position[1].toFloat()
}

/**
 * Named defaults keep the current values of unspecified sides. For example, setPadding(top = 8)
 * changes only the top.
 */
fun View.setPadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) {
    setPadding(left, top, right, bottom)
}

/**
 * The value goes straight to setMargins, which takes pixels; no dp conversion happens here.
 */
fun ViewGroup.MarginLayoutParams.setMargin(dp: Int) {
    setMargins(dp, dp, dp, dp)
}

/**
 * Runs f at once if already measured. Otherwise it waits for the first global layout with a
 * positive width, then removes the listener before calling f so f runs once. If the width never
 * becomes positive, the listener stays registered.
 */
inline fun <T : View> T.afterMeasuredWidth(crossinline f: T.() -> Unit) {
    if (measuredWidth > 0) {
        f()
    } else {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }
}

/**
 * setAnimationListener holds a single listener, so this replaces any listener set earlier on the
 * animation.
 */
inline fun Animation.onAnimationEnd(crossinline block: () -> Unit) {
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {

        }

        override fun onAnimationEnd(animation: Animation?) {
            block.invoke()
        }

        override fun onAnimationRepeat(animation: Animation?) {

        }
    })
}

/**
 * A radius of 0 removes the provider and turns clipping off. The outline is recomputed from the
 * current width and height each time it is queried.
 */
fun View.radius(radius: Float) {
    if (radius == 0F) {
        outlineProvider = null
        clipToOutline = false
        return
    }

    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Radii of 50dp or more clip to an oval instead. Example: at density 2, a radius of
            // 100px meets the 100px threshold and the view becomes an oval.
            if (radius >= view.dpF(50F)) {
                outline.setOval(0, 0, width, height)
            } else {
                outline.setRoundRect(0, 0, width, height, radius)
            }
        }
    }
    clipToOutline = true
}

fun View.scale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

/**
 * The value named dp is passed unconverted to ResizeOptions, which works in pixels, giving a
 * square decode target. setOldController lets Fresco reuse the current controller.
 */
fun SimpleDraweeView.setImageURLWithResize(uri: Uri, dp: Int) {
    val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
    imageRequestBuilder.setResizeOptions(ResizeOptions(dp, dp))
    val imageRequest = imageRequestBuilder.build()
    val pipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
    val controller = pipelineDraweeControllerBuilder.setOldController(this.controller)
            .setImageRequest(imageRequest)
            .build()

    setController(controller)
}

/**
 * Same request flow as the square variant, with separate width and height decode targets in
 * pixels.
 */
fun SimpleDraweeView.setImageURLWithResize(uri: Uri, width: Int, height: Int) {
    val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
    imageRequestBuilder.setResizeOptions(ResizeOptions(width, height))
    val imageRequest = imageRequestBuilder.build()
    val pipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
    val controller = pipelineDraweeControllerBuilder.setOldController(this.controller)
            .setImageRequest(imageRequest)
            .build()

    setController(controller)
}

fun View.setOnClickListenerWithLock(listener: View.OnClickListener) {
    setOnClickListener(listener.withLock())
}

fun View.setOnClickListenerWithLock(listener: (View) -> Unit) {
    setOnClickListener(listener.withLock())
}

fun View.setOnLongClickListenerWithLock(listener: View.OnLongClickListener) {
    setOnLongClickListener(listener.withLock())
}

fun View.setOnLongClickListenerWithLock(listener: (View) -> Boolean) {
    setOnLongClickListener(listener.withLock())
}

fun CompoundButton.setOnCheckedChangeListenerWithLock(listener: (CompoundButton, Boolean) -> Unit) {
    setOnCheckedChangeListener(listener.withLock())
}

/**
 * Lets custom handlers take part in the same shared throttle as the withLock wrappers.
 */
fun checkViewClickedAndMaybeLock(): Boolean {
    return viewExtClickLock.checkAndMaybeLock()
}

/**
 * Only queries the shared lock; unlike checkAndMaybeLock it is not expected to change it.
 */
fun isLockedByClick(): Boolean {
    return viewExtClickLock.isLocked()
}

/**
 * The wrapped listener runs only when checkAndMaybeLock returns false. Otherwise the click is
 * dropped.
 */
fun View.OnClickListener.withLock(): View.OnClickListener {
    return View.OnClickListener { view ->
        if (!viewExtClickLock.checkAndMaybeLock()) {
            onClick(view)
        }
    }
}

fun ((View) -> Unit).withLock(): View.OnClickListener {
    return View.OnClickListener { view ->
        if (!viewExtClickLock.checkAndMaybeLock()) {
            invoke(view)
        }
    }
}

/**
 * A dropped long click still returns true, consuming the event so no click or context menu
 * follows.
 */
fun View.OnLongClickListener.withLock(): View.OnLongClickListener {
    return View.OnLongClickListener { view ->
        if (!viewExtClickLock.checkAndMaybeLock()) {
            onLongClick(view)
        } else {
            true
        }
    }
}

fun ((View) -> Boolean).withLock(): View.OnLongClickListener {
    return View.OnLongClickListener { view ->
        if (!viewExtClickLock.checkAndMaybeLock()) {
            invoke(view)
        } else {
            true
        }
    }
}

/**
 * When the lock rejects the change, toggle() flips the button back so its visible state matches an
 * ignored change. toggle re-enters this same listener, which consults the lock again.
 */
fun ((CompoundButton, Boolean) -> Unit).withLock(): CompoundButton.OnCheckedChangeListener {
    return CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (!viewExtClickLock.checkAndMaybeLock()) {
            invoke(buttonView, isChecked)
        } else {
            buttonView.toggle()
        }
    }
}

/**
 * A nonzero measured width means the view is laid out, so the runnable runs synchronously.
 * Otherwise it runs once at the next pre-draw, and returning true lets that frame draw.
 */
fun View.runOnDraw(runnable: () -> Unit) {
    if (measuredWidth != 0) {
        runnable()
    } else {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                runnable()
                return true
            }
        })
    }
}

/**
 * Same as the lambda form, except the deferred case hands the runnable to postUI instead of
 * running it inside onPreDraw.
 */
fun View.runOnDraw(runnable: Runnable) {
    if (measuredWidth != 0) {
        runnable.run()
    } else {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                postUI(runnable)
                return true
            }
        })
    }
}

fun addFragment(view: View?, fragment: Fragment) {
    addFragment(view?.context, fragment)
}

/**
 * A null context, or a null result from activity(context), makes this a silent no-op.
 */
fun addFragment(context: Context?, fragment: Fragment) {
    if (context != null) {
        activity(context)?.addFragment(fragment)
    }
}

/**
 * Always returns a File. When no bitmap or file could be produced, a File with an empty path is
 * returned instead of null.
 */
fun View?.toFile(): File {
    return toBitmap(this).toFile() ?: File("")
}

/**
 * Returns null for a null or unmeasured view. The bitmap uses the measured size at 4 bytes per
 * pixel. For example, 1080×1920 is about 8.3 MB. It captures whatever the view draws at that
 * moment.
 */
fun toBitmap(view: View?): Bitmap? {
    if (view == null || view.measuredWidth == 0) {
        return null
    }

    val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    view.draw(canvas)
    return bitmap
}

/**
 * Recurses through num 0 to 6. Steps 0 to 5 animate translationX to x, −x, x, −x, x, −x, each over
 * 50 ms, and step 6 snaps back to 0. A null receiver does nothing.
 */
fun View?.shake(x: Float = dpF(4), num: Int = 0) {
    val view: View = this ?: return

    if (num == 6) {
        view.translationX = 0f
        return
    }

    val s = AnimatorSet()
    // The target x is already in pixels, so it is used as is.
    s.playTogether(ObjectAnimator.ofFloat(view, "translationX", x))
    s.duration = 50

    s.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            // After step 5 the target becomes 0 so the last call ends centred.
            if (num == 5) {
                view.shake(0f, num + 1)
            } else {
                view.shake(-x, num + 1)
            }
        }
    })

    s.start()
}

/**
 * Asks up to seven ancestor levels, in three batches, to stop intercepting touches for the current
 * gesture.
 */
fun fixedTouchAga(view: View?) {
    if (view == null) {
        return
    }

    for (i in 0..2) {
        try {
            when (i) {
                0 -> {
                    view.parent.requestDisallowInterceptTouchEvent(true)
                    view.parent.parent.requestDisallowInterceptTouchEvent(true)
                }
                1 -> {
                    view.parent.parent.parent.requestDisallowInterceptTouchEvent(true)
                    view.parent.parent.parent.parent.requestDisallowInterceptTouchEvent(true)
                }
                2 -> {
                    view.parent.parent.parent.parent.parent.requestDisallowInterceptTouchEvent(true)
                    view.parent.parent.parent.parent.parent.parent.requestDisallowInterceptTouchEvent(true)
                    view.parent.parent.parent.parent.parent.parent.parent.requestDisallowInterceptTouchEvent(true)
                }
            }
        } catch (exception: Throwable) {
            // Any throwable, for example a null parent above the top of the hierarchy, is reported
            // and ends the walk. Requests already made stay in effect.
            exception.sendThrowable()
            return
        }
    }
}

/**
 * RuntimeExceptions from the sound call are swallowed, and a null view does nothing.
 */
fun playSoundEffect(view: View?, soundConstant: Int) {
    try {
        view?.playSoundEffect(soundConstant)
    } catch (e: RuntimeException) {
    }
}

/**
 * False whenever the view has no insets yet.
 */
fun View.isKeyboardShowed(): Boolean {
    return windowInsets?.isKeyboardShowed ?: false
}

/**
 * Returning false keeps RecyclerView handling its own touches. ViewGroup forwards the disallow
 * request up the chain, so ancestors above the direct parent are blocked too.
 */
fun RecyclerView.fixHorizontalScrollOnSwipeableScreen() {
    addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE) {
                // keep the parent from taking over the horizontal scroll
                rv.parent.requestDisallowInterceptTouchEvent(true)
            }

            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

        }
    })
}

/**
 * Returns true when there is no adapter, the manager is not a LinearLayoutManager, or the list is
 * empty.
 */
fun RecyclerView.computeIsListOnTop(): Boolean {
    val adapter = this.adapter ?: return true
    val layoutManager = this.layoutManager as? LinearLayoutManager ?: return true
    val size = adapter.size
    if (size == 0) {
        return true
    }

    // In a reversed layout the visual top is the last child, and the item that must be visible is
    // the adapter's final position.
    val view = if (layoutManager.reverseLayout) getChildAt(childCount - 1) else getChildAt(0)

    return if (view != null) {
        val isTop = if (layoutManager.reverseLayout) layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1 else layoutManager.findFirstVisibleItemPosition() == 0

        // Requires the edge child's top to be at or below the RecyclerView's top, so a partly
        // scrolled first item counts as not on top. No attached child gives false.
        isTop && view.top >= 0
    } else false
}

/**
 * Returns true for no adapter, a non-linear manager or an empty list. Otherwise it checks only
 * that the edge position is visible, not fully visible. An exception leaves the result false.
 */
fun RecyclerView.computeIsListOnBottom(): Boolean {
    val adapter = this.adapter ?: return true
    val layoutManager = this.layoutManager as? LinearLayoutManager ?: return true
    val size = adapter.size
    if (size == 0) {
        return true
    }

    var complete = false

    try {
        complete = if (layoutManager.reverseLayout) layoutManager.findFirstVisibleItemPosition() == 0 else layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
    } catch (ignore: Exception) {

    }

    return complete
}

val RecyclerView.lastViewItem: View?
    get() {
        val adapter = this.adapter ?: return null
        val layoutManager = this.layoutManager as? LinearLayoutManager ?: return null
        val size = adapter.size
        if (size == 0) {
            return null
        }

        // The child closest to the end of the list: the first child when reversed, else the last.
        return if (layoutManager.reverseLayout) getChildAt(0) else getChildAt(childCount - 1)
    }

/**
 * A null theme means theme attributes inside the drawable are not resolved.
 */
@SuppressLint("UseCompatLoadingForDrawables")
fun Context.drawable(@DrawableRes drawableRes: Int): Drawable {
    return resources.getDrawable(drawableRes, null)
}

fun Fragment.drawable(@DrawableRes drawableRes: Int): Drawable {
    return requireActivity().drawable(drawableRes)
}

fun View.drawable(@DrawableRes drawableRes: Int): Drawable {
    return context.drawable(drawableRes)
}

/**
 * mutate() gives this drawable its own state, so the filter does not spread to other drawables
 * loaded from the same resource. The same instance is returned.
 */
@Suppress("DEPRECATION")
fun Drawable.tint(@ColorInt color: Int, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN): Drawable {
    return mutate().apply { setColorFilter(color, mode) }
}

/**
 * Indices follow compoundDrawablesRelative order: start, top, end, bottom.
 */
val TextView.drawableStart: Drawable?
    get() = compoundDrawablesRelative[0]
var TextView.drawableTop: Drawable?
    get() = compoundDrawablesRelative[1]
    set(value) = setDrawables(top = value)
val TextView.drawableEnd: Drawable?
    get() = compoundDrawablesRelative[2]
var TextView.drawableBottom: Drawable?
    get() = compoundDrawablesRelative[3]
    set(value) = setDrawables(bottom = value)

fun TextView.setDrawableStart(drawable: Drawable?) = setDrawables(start = drawable)

fun TextView.setDrawableEnd(drawable: Drawable?) = setDrawables(end = drawable)

/**
 * Each default reads the current drawable, so naming one side replaces only that side while the
 * others stay in place.
 */
fun TextView.setDrawables(start: Drawable? = drawableStart, top: Drawable? = drawableTop,
                          end: Drawable? = drawableEnd, bottom: Drawable? = drawableBottom) =
        setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom)

inline fun AttributeSet.use(
        context: Context,
        attrs: IntArray,
        @AttrRes defStyleAttr: Int = 0,
        @StyleRes defStyleRes: Int = 0,
        block: TypedArray.() -> Unit
) {
    // recycle runs in finally, even when block throws. The TypedArray must not be kept beyond
    // block.
    val typedArray = context.obtainStyledAttributes(this, attrs, defStyleAttr, defStyleRes)
    try {
        block(typedArray)
    } finally {
        typedArray.recycle()
    }
}

/**
 * Returns the first child if it is a RecyclerView, else null.
 */
val ViewPager2.recyclerView: RecyclerView? get() {
    return children.firstOrNull() as? RecyclerView
}

fun RecyclerView.addOnScrollOffsetListener(onScrollOffset: (position: Int) -> Unit) {
    addOnScrollListener(OnScrollOffsetListener(onScrollOffset))
}

/**
 * Null until the dialog and its window exist. It looks up the Material bottom-sheet container by
 * its id in the decor view.
 */
val BottomSheetDialogFragment.bottomSheetView: ViewGroup?
    get() = dialog?.window?.decorView?.findViewById<ViewGroup>(R.id.design_bottom_sheet)

/**
 * One-shot. On the first IDLE state it posts, and the posted block unregisters the callback and
 * runs the action, moving both out of the callback dispatch.
 */
inline fun ViewPager2.doOnScrollEnd(crossinline action: () -> Unit) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) post {
                unregisterOnPageChangeCallback(this)
                action()
            }
        }
    })
}

/**
 * The listener is registered with the view's enclosing Fragment on every attach and removed on
 * detach. If no fragment is found, runCatching yields null and nothing happens. The attach
 * listener itself is never removed.
 */
inline fun View.doOnVisibleForUserChanged(crossinline action: (Boolean) -> Unit) {
    val onVisibleForUserChanges = object : Fragment.OnVisibleFragmentForUserListener {
        override fun onVisibleFragmentForUserChanged(visible: Boolean) {
            action(visible)
        }
    }
    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            runCatching { FragmentManager.findFragment<Fragment>(v) }.getOrNull()
                ?.registerOnVisibleFragmentForUserListener(onVisibleForUserChanges)
        }

        override fun onViewDetachedFromWindow(v: View) {
            runCatching { FragmentManager.findFragment<Fragment>(v) }.getOrNull()
                ?.unregisterOnVisibleFragmentForUserListener(onVisibleForUserChanges)
        }
    }

    addOnAttachStateChangeListener(attachListener)

    // A view attached before this call never gets onViewAttachedToWindow, so registration is
    // triggered by hand.
    if (isAttachedToWindow) {
        attachListener.onViewAttachedToWindow(this)
    }
}
