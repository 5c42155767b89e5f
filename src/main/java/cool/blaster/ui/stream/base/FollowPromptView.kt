/*
 * Creates a new follow-prompt widget that starts as GONE and is raised 10 dp in Z, so it draws
 * above siblings with lower elevation.
 */
package cool.blaster.ui.stream.base

import android.content.Context
import android.view.View
import cool.blaster.ui.widget.StreamFollowPromptView
import cool.blaster.util.dpF

class FollowPromptView(
    private val context: Context
) : () -> StreamFollowPromptView {

    override fun invoke(): StreamFollowPromptView {
        return StreamFollowPromptView(context).apply {
            visibility = View.GONE
            translationZ = this.dpF(10)
        }
    }

}
