/*
 * Shows one full-size row with a 36 dp progress bar centered in it and tinted with the primary
 * color. All setup happens in onCreateViewHolder, so binding has nothing to do.
 */
package cool.blaster.ui.adapter

import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.ui.widget.ProgressBar
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.getColor

class ProgressAdapter : RecyclerView.Adapter<RecyclerListView.Holder>() {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
		val layout = cool.blaster.ui.widget.FrameLayout(parent.context)
		layout.addView(
			ProgressBar(parent.context).apply {
				// resetAnimation and the tint are applied only when the holder is created;
				// onBindViewHolder never touches the bar again.
				resetAnimation()
				setColor(getColor(R.color.colorPrimary))
			},
			cool.blaster.ui.widget.FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER)
		)
		layout.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
		return RecyclerListView.Holder(layout)
	}

	override fun getItemCount() = 1

	override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {}
}
