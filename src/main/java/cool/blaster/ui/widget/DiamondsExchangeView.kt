/*
 * Inflates view_diamonds_exchange straight into this ConstraintLayout as its children; the class
 * adds no other behaviour.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import cool.blaster.R

class DiamondsExchangeView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_diamonds_exchange, this)
    }
}
