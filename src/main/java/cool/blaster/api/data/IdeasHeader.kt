/*
 * A fixed Idea singleton that renders as the ideas header row.
 */
package cool.blaster.api.data

import cool.blaster.R

object IdeasHeader : Idea(-1, "", "", "", null, InterviewItemMeta(0, "")) {
    override fun getItemViewType(): Int {
        return R.layout.item_ideas_header
    }
}
