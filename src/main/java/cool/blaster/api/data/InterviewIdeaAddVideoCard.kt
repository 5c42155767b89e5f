/*
 * A singleton card that always renders with the add-video layout.
 */
package cool.blaster.api.data

import cool.blaster.R

object InterviewIdeaAddVideoCard : InterviewIdeaCard() {

    override fun getItemViewType(): Int {
        return R.layout.item_add_video
    }
}
