/*
 * Shows an icon and a title that switch between a normal look and an active look. The layout is
 * inflated first, so titleView and iconView exist. Both looks are then read from the
 * ProfileActionItemView styleable attributes and the normal look is shown. Setting isActive copies
 * one set of text, color and drawable onto the views.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import cool.blaster.R
import cool.blaster.util.getColor
import cool.blaster.util.use
import kotlinx.android.synthetic.main.item_profile_action.view.*

class ProfileActionItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // These values are only pushed to the views at init and when isActive is set, so changing them
    // later has no visible effect until isActive is assigned again.
    var icon: Drawable? = null
    var activeIcon: Drawable? = null
    var textColor = 0
    var textColorActive = 0
    var title: String? = null
    var activeTitle: String? = null

    init {
        inflate(context, R.layout.item_profile_action, this)

        // Indices into R.styleable.ProfileActionItemView
        attrs?.use(context, cool.blaster.app.R.styleable.ProfileActionItemView) {
            // Missing strings or drawables stay null, and both missing colors fall back to
            // R.color.itemTitle.
            activeTitle = getString(5)
            title = getString(4)
            activeIcon = getDrawable(1)
            icon = getDrawable(0)
            textColor = getColor(
                2,
                getColor(R.color.itemTitle)
            )
            textColorActive = getColor(
                3,
                getColor(R.color.itemTitle)
            )
        }

        // The initial display is the normal look, matching the default isActive of false.
        titleView.text = title
        titleView.setTextColor(textColor)
        iconView.setImageDrawable(icon)
    }


    // There is no equality check, so assigning the same value still rewrites all three view
    // properties.
    var isActive: Boolean = false
        set(value) {
            field = value
            if (value) {
                titleView.text = activeTitle
                titleView.setTextColor(textColorActive)
                iconView.setImageDrawable(activeIcon)
            } else {
                titleView.text = title
                titleView.setTextColor(textColor)
                iconView.setImageDrawable(icon)
            }
        }

}
