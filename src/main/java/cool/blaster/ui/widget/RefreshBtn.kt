/*
 * Image button whose icon spins in one-second turns while isRefreshing stays true.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import cool.blaster.R
import cool.blaster.util.*

class RefreshBtn @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr){

	// Setting true starts a spin; setting false lets the current turn finish and stops the repeat.
	var isRefreshing = false
		set(refreshing) {
			field = refreshing
			if (refreshing) rotateIcon()
		}

	init {
		setImageResource(R.drawable.ic_leaderboard_refresh)
	}

	private fun rotateIcon() {
		// A non-zero rotation means a turn is running, so it is not stacked; the end action resets
		// the rotation to 0 and loops while still refreshing.
		if (rotation == 0.0f) {
			animate()
				.rotationBy(360f)
				.setDuration(1000)
				.setInterpolator(accelerateDecelerateInterpolator)
				.withEndAction(Runnable {
					rotation = 0f
					if (isRefreshing)
						rotateIcon()
				})
				.start()
		}
	}

	private fun cancelRefresh() {
		animation?.cancel()
		rotation = 0f
	}
}
