/*
 * Row holder for an idea. Construction sets the theme's selectable background, tints the arrow and
 * sets a click that opens the idea's action, and bind stores the idea and fills in its icon and
 * name. Subclasses extend bind and may replace both the background and the click handler.
 */
package cool.blaster.ui.adapter.holders

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.getColor
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.extensions.LayoutContainer

open class IdeaHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    lateinit var idea: Idea

    /**
     * The click listener reads the lateinit idea, so bind must run before the row can be clicked.
     */
    init {
        // Resolves the theme attribute to a drawable resource id, so the row gets the platform's
        // touch feedback background.
        val outValue = TypedValue()
        containerView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        itemView.setBackgroundResource(outValue.resourceId)

        containerView.findViewById<ImageView>(cool.blaster.app.R.id.arrow).setColorFilter(getColor(R.color.gray_idea))

        itemView.setOnClickListenerWithLock { view ->
            view.context.openFragmentByAction(idea.meta?.action, beatId = idea.id)
        }
    }

    open fun bind(idea: Idea) {
        this.idea = idea
        containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.icon).setImageURI(idea.icon)
        containerView.findViewById<TextView>(cool.blaster.app.R.id.text).text = idea.name
    }
}
