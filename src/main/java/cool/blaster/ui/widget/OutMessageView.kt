/*
 * Lays out one outgoing chat message in code: an optional centred date header, a text bubble
 * pinned to the end edge, a small spinner just before the bubble and a failure label under it. All
 * of these are positioned by a single ConstraintSet in init. setMessage then binds a MessageData,
 * choosing the bubble style, the delivery-state views and the header. Each branch sets every view
 * that its group touches, so a reused view keeps nothing from its previous message.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.app.Application
import cool.blaster.util.TimeUtil
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawableAsNew

@Suppress("NAME_SHADOWING")
class OutMessageView @JvmOverloads constructor(
	context: Context,
	set: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ConstraintLayout(context, set, defStyleAttr) {

	private val createdTime = AppCompatTextView(context).apply {
		id = R.id.createdTime
		setTextColor(getColor(R.color.itemSubtitle))
		gravity = Gravity.CENTER_HORIZONTAL
		setPadding(0, dp(18), 0, dp(10))
		if (!isInEditMode) {
			typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
		}
		textSize = 13f
	}

	/**
	 * Links are drawn in the same white as the text.
	 */
	private val textMessageView = CorrectlyMeasuringTextView(context).apply {
		id = R.id.message
		setTextColor(getColor(R.color.white))
		setLinkTextColor(getColor(R.color.white))
		if (!isInEditMode) {
			typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
		}
	}

	/**
	 * A 16 dp square spinner, shown only while a message is being sent.
	 */
	private val progressBar = ProgressBar(ContextThemeWrapper(context, R.style.AppBluePrimary)).apply {
		id = R.id.progressBar
		val progressSize = dp(16)
		setColor(getColor(R.color.colorPrimary))
		layoutParams = ViewGroup.LayoutParams(progressSize, progressSize)
	}

	private val errorText = AppCompatTextView(context).apply {
		id = R.id.errorText
		textSize = 13f
		setText(R.string.chat_msg_status_failed)
		setTextColor(getColor(R.color.red3))
		includeFontPadding = false
		if (!isInEditMode) {
			typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
		}
		compoundDrawablePadding = dp(7)
		setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.msg_not_sent_dot, 0)
	}

	init {
		setPadding(0, dp(2), 0, dp(2))
		layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

		addView(createdTime, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
		addView(textMessageView, LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT))
		addView(progressBar)
		addView(errorText)

		// clone reads the views just added, using the ids set in their apply blocks, so it must
		// run after the addView calls. applyTo then writes the edited constraints back.
		ConstraintSet().apply {
			clone(this@OutMessageView)
			// Caps the bubble at 80% of the display width, e.g. 864 px on a 1080 px wide display.
			constrainMaxWidth(R.id.message, (Application.displaySize.x * .8f).toInt())
			connect(R.id.createdTime, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
			connect(R.id.createdTime, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
			connect(R.id.createdTime, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
			// The bubble has an end constraint but no start constraint, so it hugs the end edge 14
			// dp in, below the date header.
			connect(R.id.message, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dp(14))
			connect(R.id.message, ConstraintSet.TOP, R.id.createdTime, ConstraintSet.BOTTOM)
			// The spinner sits 11 dp before the bubble's start edge, with its bottom 10 dp above
			// the bubble's bottom.
			connect(R.id.progressBar, ConstraintSet.END, R.id.message, ConstraintSet.START, dp(11))
			connect(R.id.progressBar, ConstraintSet.BOTTOM, R.id.message, ConstraintSet.BOTTOM, dp(10))
			connect(R.id.errorText, ConstraintSet.TOP, R.id.message, ConstraintSet.BOTTOM, dp(3))
			connect(R.id.errorText, ConstraintSet.END, R.id.message, ConstraintSet.END)

			applyTo(this@OutMessageView)
		}

		progressBar.visibility = View.GONE
		errorText.visibility = View.GONE
	}

	private fun showCreatedTime(sentDate: Long) {
		createdTime.text = TimeUtil.getMessagesParsedDate(sentDate)
		createdTime.visibility = View.VISIBLE
	}

	fun setMessage(msg: MessageData) {
		// When setBySupportLink returns true, the text is shown bare, with no bubble drawable and
		// zero padding. Otherwise it gets the msg_out_bg bubble with 14/8/14/9 dp padding.
		if (textMessageView.setBySupportLink(msg.text)) {
			textMessageView.background = null
			textMessageView.setPadding(0, 0, 0, 0)
		} else {
			textMessageView.background = getDrawableAsNew(R.drawable.msg_out_bg)
			textMessageView.setPadding(
				dp(14), dp(8),
				dp(14), dp(9)
			)
		}
		// 1: still sending, 2: failed to send, anything else: sent
		when (msg.messageState) {
			1 -> {
				progressBar.visibility = View.VISIBLE
				progressBar.resetAnimation()
				errorText.visibility = View.GONE
				// Half alpha marks a message that is not delivered; states 1 and 2 share it.
				textMessageView.alpha = 0.5f
			}
			2 -> {
				errorText.visibility = View.VISIBLE
				progressBar.visibility = View.GONE
				progressBar.stopAnimation()
				textMessageView.alpha = 0.5f
			}
			else -> {
				errorText.visibility = View.GONE
				progressBar.visibility = View.GONE
				progressBar.stopAnimation()
				textMessageView.alpha = 1f
			}
		}
		// isNeedToShowTime decides whether the header shows. When it does, the needCreatedAtTs()
		// value is formatted by TimeUtil.getMessagesParsedDate.
		if (msg.isNeedToShowTime) {
			showCreatedTime(msg.needCreatedAtTs())
		} else {
			createdTime.visibility = View.GONE
		}
	}
}
