/*
 * Extends Window, View and WindowInsets for system bar styling and inset measurement. Bar colors
 * are set on the decor's bar background views after the next layout. Light-bar state toggles
 * systemUiVisibility flags only on API levels that define them. Insets come from platform APIs
 * where possible, otherwise from private framework fields and a hidden method read by reflection,
 * each handle cached after its first lookup. doOnApplyWindowInsets reruns a caller block on each
 * inset dispatch and, on API 30+, on each inset animation frame.
 */
package cool.blaster.util

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import cool.blaster.app.Application
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.math.max

/**
 * The setter waits for the decor's next layout, then colors the statusBarBackground view if found;
 * the getter reads statusBarColor, so it does not return values set here.
 */
var Window.statusBarBackgroundColor: Int
    get() = statusBarColor
    set(value) = run {
        decorView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removing itself first makes the listener one-shot, applying the color on a
                // single layout.
                v.removeOnLayoutChangeListener(this);
                findViewById<View>(android.R.id.statusBarBackground)?.setBackgroundColor(value)
            };
        })
    }

/**
 * Same deferred one-shot approach for the navigation bar background view.
 */
var Window.navigationBarBackgroundColor: Int
    get() = navigationBarColor
    set(value) = run {
        decorView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this);
                findViewById<View>(android.R.id.navigationBarBackground)
                    ?.setBackgroundColor(value)
            };
        })
    }

/**
 * Reads only the light-status-bar bit; below API 23 the getter reports false and the setter does
 * nothing.
 */
var Window.isStatusBarLight: Boolean
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        false
    }
    set(value) = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorView.systemUiVisibility = if (value) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // AND with the inverted mask clears only this bit and keeps every other visibility
                // flag already set.
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }


var Window.isNavigationBarLight: Boolean
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR == View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    } else {
        false
    }
    set(value) = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decorView.systemUiVisibility = if (value) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
    }


/**
 * Function forms of the setters above, for callers that pass the window or call it as a method.
 */
@JvmName("applyStatusBarLight")
fun Window.setStatusBarLight(isLight: Boolean) { isStatusBarLight = isLight }

@JvmName("applyStatusBarLightTo")
fun setStatusBarLight(window: Window, isLight: Boolean) { window.isStatusBarLight = isLight }

@JvmName("applyStatusBarBackgroundColor")
fun Window.setStatusBarBackgroundColor(color: Int) { statusBarBackgroundColor = color }

@JvmName("applyStatusBarBackgroundColorTo")
fun setStatusBarBackgroundColor(window: Window, color: Int) { window.statusBarBackgroundColor = color }

@JvmName("applyNavigationBarLight")
fun Window.setNavigationBarLight(isLight: Boolean) { isNavigationBarLight = isLight }

@JvmName("applyNavigationBarBackgroundColor")
fun Window.setNavigationBarBackgroundColor(color: Int) { navigationBarBackgroundColor = color }

/**
 * The app-wide status bar height (see StatusBarHeight), for callers without a view or insets.
 */
fun getStatusBarHeight(): Int = StatusBarHeight

/**
 * Resolved lazily on first use; View's private mAttachInfo feeds stableInsets and the root-view
 * lookup.
 */
private val attachInfoField: Field by lazy {
    View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }
}
private fun getAttachInfo(view: View): Any? {
    return attachInfoField.get(view)
}

private var stableInsetsField: Field? = null
val View.stableInsets: Rect get() {
    // A view whose height equals the display height, or that minus statusBarHeight, gets an empty
    // Rect; other heights read mStableInsets from the attach info.
    return if (height != Application.displaySize.y && height != Application.displaySize.y - statusBarHeight) {
        try {
            val attachInfo = getAttachInfo(this)
            // An unattached view has no attach info and also gets an empty Rect.
            if (attachInfo != null) {
                if (stableInsetsField == null) {
                    stableInsetsField = attachInfo.javaClass.getDeclaredField("mStableInsets")
                    stableInsetsField?.isAccessible = true
                }
                stableInsetsField?.get(attachInfo) as Rect
            } else Rect(0, 0, 0, 0)
        } catch (e: Throwable) {
            // Any lookup or cast failure is reported through sendThrowable and degrades to an
            // empty Rect.
            e.sendThrowable()
            Rect(0, 0, 0, 0)
        }
    } else Rect(0, 0, 0, 0)
}

private var rootViewImplField: Field? = null
private fun getRootViewImpl(view: View): Any? {
    // Null when the view is not attached; the mViewRootImpl handle is cached like the others.
    val attachInfo = getAttachInfo(view) ?: return null
    if (rootViewImplField == null) {
        rootViewImplField = attachInfo.javaClass.getDeclaredField("mViewRootImpl")
        rootViewImplField?.isAccessible = true
    }
    return rootViewImplField?.get(attachInfo)
}

private var getWindowInsetsMethod: Method? = null
val View.windowInsets: WindowInsets? get() {
    // API 23+ uses the public rootWindowInsets; older levels call the view root's hidden
    // getWindowInsets(false) by reflection.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        rootWindowInsets
    } else {
        try {
            val rootViewImpl = getRootViewImpl(this) ?: return null
            if (getWindowInsetsMethod == null) {
                getWindowInsetsMethod = rootViewImpl.javaClass.getDeclaredMethod(
                    "getWindowInsets",
                    java.lang.Boolean.TYPE
                )
                getWindowInsetsMethod?.isAccessible = true
            }
            getWindowInsetsMethod?.invoke(rootViewImpl, false) as WindowInsets
        } catch (e: Throwable) {
            // Null covers both an unattached view and any reflective failure.
            null
        }
    }
}

val WindowInsets.keyboardHeight: Int get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The IME inset includes the navigation bar, so subtract it
        val imeHeight = getInsets(WindowInsets.Type.ime()).bottom
        val navBarHeight = getInsets(WindowInsets.Type.navigationBars()).bottom
        // Clamped at zero, e.g. IME 900 and nav bar 126 give 774, while IME 0 and nav bar 126 give
        // 0 instead of -126.
        max(0, imeHeight - navBarHeight)
    } else {
        systemWindowInsetBottom
    }
}

val WindowInsets.statusBarHeight: Int get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getInsets(WindowInsets.Type.statusBars()).top
    } else {
        systemWindowInsetTop
    }
}

val WindowInsets.isKeyboardShowed: Boolean get() {
    // Only a bottom inset above dp(100) counts as an open keyboard, so a small bar inset alone
    // does not.
    return keyboardHeight > dp(100)
}

fun View.doOnApplyWindowInsets(block: WindowInsets.(view: View, initialPadding: Rect) -> Unit) {
    // Padding is captured once, so block can add insets to the original padding on every call
    // instead of piling onto adjusted values.
    val initialPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    // True during an inset animation, so ordinary dispatches skip block and only onProgress calls
    // it with each frame's insets.
    var isAnimationRunning = false
    setOnApplyWindowInsetsListener { v, insets ->
        if (!isAnimationRunning) {
            block(insets, v, initialPadding)
        }
        insets
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        setWindowInsetsAnimationCallback(object :
            WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

            override fun onPrepare(animation: WindowInsetsAnimation) {
                isAnimationRunning = true
            }

            override fun onStart(
                animation: WindowInsetsAnimation,
                bounds: WindowInsetsAnimation.Bounds
            ): WindowInsetsAnimation.Bounds {
                isAnimationRunning = true
                return super.onStart(animation, bounds)
            }

            override fun onProgress(windowInsets: WindowInsets, runningAnimations: MutableList<WindowInsetsAnimation>): WindowInsets {
                block(windowInsets, this@doOnApplyWindowInsets, initialPadding)
                return windowInsets
            }

            override fun onEnd(animation: WindowInsetsAnimation) {
                isAnimationRunning = false
            }

        })
    }
    // Requests a dispatch so block runs with the current insets.
    requestApplyInsetsWhenAttached()
}

fun View.requestApplyInsetsWhenAttached() {
    // An unattached view defers the request to its first attach; the listener removes itself so
    // later attaches do not repeat it.
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}
