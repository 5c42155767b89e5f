/*
 * Builds an incoming chat message row entirely in code: a vertical LinearLayout with a centred
 * time header above the message text. setMessage chooses between a bubble and a bare link, and
 * decides whether the header shows. The child views are created once and reused every time the
 * holder is rebound.
 */
package cool.blaster.ui.chat.message

import android.content.Context
import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.ui.widget.CorrectlyMeasuringTextView
import cool.blaster.util.TimeUtil
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawableAsNew
import cool.blaster.util.setPadding

/**
 * The root has 14dp horizontal padding and 2dp vertical padding around both children.
 */
class MessageInViewHolder(val context: Context) : RecyclerView.ViewHolder(LinearLayout(context).apply {
	layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
	orientation = LinearLayout.VERTICAL
	setPadding(dp(14), dp(2), dp(14), dp(2))
}) {

	private val createdTime = AppCompatTextView(context).apply {
		id = R.id.createdTime
		setTextColor(getColor(R.color.itemSubtitle))
		setLinkTextColor(getColor(R.color.itemSubtitle))
		gravity = Gravity.CENTER_HORIZONTAL
		// Only the top and bottom padding are set, giving 18dp above the time and 10dp below it.
		setPadding(top = dp(18), bottom = dp(10))
		// isInEditMode is true in the layout preview, where the font is not loaded.
		if (!isInEditMode) {
			typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
		}
		textSize = 13f
	}

	private val textMessageView = CorrectlyMeasuringTextView(context).apply {
		id = R.id.message
		setTextColor(getColor(R.color.title))
		if (!isInEditMode) {
			typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
		}
	}

	// The order of addView puts the time above the message.
	init {
		(itemView as LinearLayout).addView(createdTime, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
		(itemView as LinearLayout).addView(textMessageView, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
	}

	fun setMessage(msg: MessageData) {

		// When setBySupportLink returns true, the text is shown without a bubble or padding.
		val isLink = textMessageView.setBySupportLink(msg.text)
		if (isLink) {
			textMessageView.background = null
			textMessageView.setPadding(0, 0, 0, 0)
		} else {
			// Both branches set the background and padding, because a recycled holder would
			// otherwise keep the previous message's style.
			textMessageView.background = getDrawableAsNew(R.drawable.msg_in_bg)
			textMessageView.setPadding(dp(14), dp(8), dp(14), dp(9))
		}

		if (msg.isNeedToShowTime) {
			showCreatedTime(msg.needCreatedAtTs())
		} else {
			// GONE removes the header's space, not just its text.
			createdTime.visibility = GONE
		}
	}

	// The parameter shadows the field, so the field is reached through this.
	private fun showCreatedTime(createdTime: Long) {
		this.createdTime.text = TimeUtil.getMessagesParsedDate(createdTime)
		this.createdTime.visibility = VISIBLE
	}
}
