/*
 * Vertical layout that shows an icon above a title describing a ban reason. Both values come from
 * XML attributes or from assigning iconDrawable and text, whose setters push the value straight
 * into the child views.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import cool.blaster.app.R
import cool.blaster.util.dp
import cool.blaster.util.use

class BanReasonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The setter writes to the ImageView immediately, so it needs the layout to be inflated first.
     */
    var iconDrawable: Drawable? = null
        set(value) {
            field = value
            findViewById<ImageView>(R.id.icon).setImageDrawable(value)
        }
    var text: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.title).text = value
        }

    init {
        // Inflates before attributes are read, because the property setters look up child views.
        inflate(context, cool.blaster.R.layout.layout_ban_reason, this)
        vertical()
        attrs?.use(context, R.styleable.BanReasonView) {
            text = getString(R.styleable.BanReasonView_banReason)
            iconDrawable = getDrawable(R.styleable.BanReasonView_banIcon)
        }

        // Adds 26dp of top padding only; padding set elsewhere is overwritten.
        setPadding(0, dp(26), 0, 0)
    }
}
