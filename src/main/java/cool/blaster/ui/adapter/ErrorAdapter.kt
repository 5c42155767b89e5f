/*
 * Single-row adapter that fills the list with a centred message showing the text it was built
 * with.
 */
package cool.blaster.ui.adapter

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.getColor

class ErrorAdapter(val text: String) :
    RecyclerView.Adapter<RecyclerListView.Holder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerListView.Holder {
        val frameLayout = FrameLayout(parent.context)

        // Text is set when the view is created, not in onBindViewHolder, so the row always shows
        // the constructor's text.
        frameLayout.addView(TextView(parent.context).apply {
            text = this@ErrorAdapter.text
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(getColor(R.color.itemTitle))
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
            dp(16),
            0,
            dp(16),
            0,
        ))

        // Matching the parent's height lets the message centre within the whole list area.
        frameLayout.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return RecyclerListView.Holder(frameLayout)
    }

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Nothing to bind; the view already holds its text.
     */
    override fun onBindViewHolder(
        holder: RecyclerListView.Holder,
        position: Int
    ) {

    }
}
