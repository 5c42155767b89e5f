/*
 * Hosts a content view that is inflated either off the main thread or synchronously, and lets
 * callers defer work until that view exists. Both inflate methods add the view, set the inflated
 * flag, then drain queued actions in insertion order. invokeWhenInflated either runs an action at
 * once or queues it.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import cool.blaster.util.inflate
import java.util.ArrayDeque

class AsyncFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val asyncLayoutInflater = AsyncLayoutInflater(context)

    /**
     * Actions waiting for inflation, run first in, first out by whichever inflate method
     * completes.
     */
    private val pendingActions = ArrayDeque<(AsyncFrameLayout) -> Unit>()

    private var isInflated = false


    fun inflateAsync(
        layoutResId: Int,
        params: LayoutParams? = null
    ) {
        // AsyncLayoutInflater builds the view on a background thread and calls back on the main
        // thread, where adding views and running actions is allowed.
        asyncLayoutInflater.inflate(layoutResId, this, object : AsyncLayoutInflater.OnInflateFinishedListener {
            override fun onInflateFinished(
                view: View,
                resid: Int,
                parent: ViewGroup?
            ) {
                when {
                    params != null -> addView(view, params)
                    else -> addView(view)
                }

                // The flag is set before draining, so an action that itself calls
                // invokeWhenInflated runs immediately instead of being queued again.
                isInflated = true

                while (!pendingActions.isEmpty()) {
                    pendingActions.poll()?.invoke(this@AsyncFrameLayout)
                }
            }
        })
    }

    fun syncInflate(
        @LayoutRes layoutRes: Int,
        params: LayoutParams? = null
    ) {
        val view = inflate(layoutRes)
        if (params != null) {
            addView(view, params)
        } else {
            addView(view)
        }
        isInflated = true

        while (!pendingActions.isEmpty()) {
            pendingActions.poll()?.invoke(this@AsyncFrameLayout)
        }
    }

    fun invokeWhenInflated(action: (AsyncFrameLayout) -> Unit) {
        if (isInflated) {
            action.invoke(this)
        } else {
            pendingActions.add(action)
        }
    }
}
