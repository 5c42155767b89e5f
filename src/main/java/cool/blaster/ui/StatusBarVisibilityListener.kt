/*
 * Whenever the system UI visibility changes, the decor view is forced back to low-profile mode,
 * which dims the system bars.
 */
package cool.blaster.ui

import android.view.View
import android.view.ViewGroup

internal class StatusBarVisibilityListener(private val decorView: ViewGroup) : View.OnSystemUiVisibilityChangeListener {

	override fun onSystemUiVisibilityChange(visibility: Int) {
		decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
	}

}
