/*
 * Stacks a RecyclerView under three overlays in one FrameLayout: the empty-list text, an inflated
 * error layout holding a retry button and its own small spinner, and a centred progress bar. The
 * FragmentStates methods switch the overlays. When animated, each overlay fades over 150 ms
 * through AnimationController, and a fading-out view is set to GONE only in the fade's completion
 * callback. None of these methods touches recycler or emptyList, so callers toggle the empty text
 * themselves. Scroll events go through LoadMoreRecyclerListener, which calls whatever
 * onLoadMoreListener holds at that moment.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.ui.adapter.BaseMusicListAdapter
import cool.blaster.ui.helpers.LoadMoreRecyclerListener
import cool.blaster.util.FragmentStates
import cool.blaster.util.dp
import cool.blaster.util.getColor

class MusicListView @JvmOverloads constructor(
	context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, set, defStyleAttr), FragmentStates {

	val recycler = RecyclerView(context)
	val emptyList = AppCompatTextView(context)
	/**
	 * Starts as a no-op, so the scroll listener can call it before any caller assigns one. It is
	 * read on every call, so reassigning it later takes effect.
	 */
	var onLoadMoreListener = {}

	private val progressBar = ProgressBar(ContextThemeWrapper(context, R.style.AppBluePrimary))
	/**
	 * Inflated without a parent; its layout params come from the addView call in init.
	 */
	private val errorLayout = LayoutInflater.from(context)
		.inflate(R.layout.layout_error, null)
	/**
	 * Public so callers can attach the retry click. retryProgress is the spinner inside the same
	 * layout that showLoading fades in for a retry.
	 */
	val retryBtn = errorLayout.findViewById<Button>(R.id.retryBtn)
	private val retryProgress = errorLayout.findViewById<ProgressBar>(R.id.retryProgress)

	init {
		recycler.itemAnimator = null
		recycler.layoutAnimation = null
		// With clipping off, the 104 dp bottom padding lets the last rows scroll up above the
		// bottom edge while items still draw into the padding.
		recycler.clipToPadding = false
		recycler.setPadding(0, 0, 0, dp(104))
		recycler.layoutManager = LinearLayoutManager(context)
		recycler.overScrollMode = View.OVER_SCROLL_NEVER
		addView(recycler)

		emptyList.setText(R.string.music_empty)
		emptyList.gravity = Gravity.CENTER
		emptyList.textSize = 19f
		emptyList.setTextColor(getColor(R.color.title))
		if (!emptyList.isInEditMode) {
			emptyList.typeface = ResourcesCompat.getFont(emptyList.context, R.font.google_sans_medium)
		}
		// Add order sets drawing order: recycler is at the bottom and progressBar, added last,
		// draws on top.
		addView(emptyList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

		addView(errorLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
		addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

		errorLayout.findViewById<AppCompatTextView>(R.id.errorText)
			.setText(R.string.music_error)

		// Every overlay starts hidden, so only the list shows until a state method or a caller
		// changes that.
		emptyList.visibility = View.GONE
		errorLayout.visibility = View.GONE
		progressBar.visibility = View.GONE

		recycler.addOnScrollListener(LoadMoreRecyclerListener { onLoadMoreListener() })
	}

	fun setAdapter(adapter: BaseMusicListAdapter) {
		recycler.adapter = adapter
	}



	override fun showContent(animate: Boolean) {
		if (animate) {
			if (progressBar.getVisibility() == VISIBLE) {
				AnimationController.newInstance()
					.alpha(progressBar, 0f)
					.setDuration(150)
					.start { this.progressBar.visibility = View.GONE }
			}

			if (errorLayout.getVisibility() == VISIBLE) {
				AnimationController.newInstance()
					.alpha(errorLayout, 0f)
					.setDuration(150)
					.start { this.errorLayout.visibility = View.GONE }
			}
		} else {
			this.progressBar.setVisibility(View.GONE)
			this.errorLayout.setVisibility(View.GONE)
		}
	}

	override fun showLoading(showProgress: Boolean, showRetry: Boolean) {
		// With showRetry set, the error layout stays up and only its inner spinner fades in; the
		// central progress bar is left as it is.
		if (showRetry) {
			if (retryProgress.getVisibility() != VISIBLE) {
				// Alpha goes to 0 before the view becomes visible, so the fade starts from
				// transparent instead of flashing at full opacity.
				retryProgress.setAlpha(0f)
				retryProgress.setVisibility(VISIBLE)
				AnimationController.newInstance()
					.alpha(retryProgress, 1f)
					.setDuration(150)
					.start()
			}
		} else {
			retryProgress.setVisibility(View.GONE)
			if (showProgress) {
				if (progressBar.getVisibility() != VISIBLE) {
					progressBar.setAlpha(0f)
					progressBar.setVisibility(VISIBLE)
					AnimationController.newInstance()
						.alpha(progressBar, 1f)
						.setDuration(150)
						.start()
				}

				if (errorLayout.getVisibility() == VISIBLE) {
					AnimationController.newInstance()
						.alpha(errorLayout, 0f)
						.setDuration(150)
						.start { this.errorLayout.visibility = View.GONE }
				}
			} else {
				// Alpha is reset because an earlier fade-out can leave the bar at 0, which would
				// keep it invisible despite VISIBLE.
				this.progressBar.setAlpha(1f)
				this.progressBar.setVisibility(View.VISIBLE)
				this.errorLayout.setVisibility(View.GONE)
			}
		}
	}

	override fun showError(animate: Boolean) {
		// The retry spinner fades out whatever animate says.
		if (retryProgress.getVisibility() == VISIBLE) {
			AnimationController.newInstance()
				.alpha(retryProgress, 0f)
				.setDuration(150)
				.start { retryProgress.visibility = View.GONE }
		}

		if (animate) {
			if (progressBar.getVisibility() == VISIBLE) {
				AnimationController.newInstance()
					.alpha(progressBar, 0f)
					.setDuration(150)
					.start { this.progressBar.visibility = View.GONE }
			}

			if (errorLayout.getVisibility() != VISIBLE) {
				errorLayout.setAlpha(0f)
				errorLayout.setVisibility(VISIBLE)
				AnimationController.newInstance()
					.alpha(errorLayout, 1f)
					.setDuration(150)
					.start()
			}
		} else {
			this.progressBar.setVisibility(View.GONE)
			this.errorLayout.setAlpha(1f)
			this.errorLayout.setVisibility(View.VISIBLE)
		}
	}
}
