/*
 * Shows stream-end achievements as a list of text rows, with green and orange backgrounds
 * alternating from row to row. RecyclerView inflates a row with onCreateViewHolder, fills its text
 * and background with onBindViewHolder, and sizes the list from getItemCount.
 */
package cool.blaster.ui.stream.casting.results

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.stream.StreamFinish

class AchievementsAdapter(
    private val achievements: List<StreamFinish.Achievement>
) : RecyclerView.Adapter<AchievementsAdapter.AchievementHolder>() {
    inner class AchievementHolder(val textView: TextView) : RecyclerView.ViewHolder(textView) {
        init {
            // View.inflate with a null parent leaves the row without layout params, so they are
            // set here to make each row span the list's full width.
            itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementHolder {
        return AchievementHolder(
            View.inflate(parent.context, R.layout.view_stream_achievement, null) as TextView
        )
    }

    override fun onBindViewHolder(holder: AchievementHolder, position: Int) {
        holder.textView.text = achievements[position].text
        // Even positions (0, 2, 4, …) take the green branch and odd ones take orange, so the first
        // row is green and colours then alternate.
        holder.itemView.setBackgroundResource(
            when {
                position == 0 -> R.drawable.bg_stream_results_achievement_green
                position % 2 == 0 -> R.drawable.bg_stream_results_achievement_green
                else -> R.drawable.bg_stream_results_achievement_orange
            }
        )
    }

    override fun getItemCount(): Int {
        return achievements.size
    }
}
