/*
 * Adds extension functions that let fragments and contexts report screen names and log events
 * through one lazily created FirebaseAnalytics instance.
 */
package cool.blaster.app

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import cool.blaster.util.logd
import cool.blaster.util.activity

/**
 * Application.context must be non-null on first use.
 */
val firebaseAnalytics by lazy {
    FirebaseAnalytics.getInstance(Application.context!!)
}

/**
 * Does nothing while the fragment has no activity, for example when it is detached.
 */
fun Fragment.sendScreenName(screenName: String) {
    activity?.let {
        logd("Send screen name to Analytics. Screen name: $screenName")
        firebaseAnalytics.setCurrentScreen(it, screenName, null)
    }
}

fun Context.sendScreenName(screenName: String) {
    // Nothing is sent when activity(this) cannot resolve an activity from this context.
    activity(this)?.let {
        logd("Send screen name to Analytics. Screen name: $screenName")
        firebaseAnalytics.setCurrentScreen(it, screenName, null)
    }
}

/**
 * Events need no activity, so these log even without one.
 */
fun Fragment.sendEvent(name: String, params: Bundle? = null) {
    firebaseAnalytics.logEvent(name, params)
}

fun Context.sendEvent(name: String, params: Bundle? = null) {
    firebaseAnalytics.logEvent(name, params)
}
