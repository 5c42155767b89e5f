/*
 * A 50dp gray strip that holds a single full-width delete-account button and passes its clicks to
 * a listener supplied by the caller. The button is styled through a themed wrapper and gets its
 * text, colours and background in code.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.R
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.setOnClickListenerWithLock
import cool.camera.Blaster

/**
 * The listener has no default and comes last, so each generated constructor overload requires it,
 * and the view has to be created in code.
 */
class DeleteAccountView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, private val click : View.OnClickListener
) : FrameLayout(context, attrs, defStyleAttr) {

    private val buttonView by lazy {
        // The ColoredButton style is applied both as the wrapper theme and as the default style,
        // built on the global application context rather than this view's context.
        AppCompatButton(ContextThemeWrapper(Blaster.context, R.style.ColoredButton), null, R.style.ColoredButton).apply {
            text = getString(R.string.settings_acc_delete)
            setTextColor(getColor(R.color.colorPrimary))
            setBackgroundResource(R.drawable.ripple_white)
            setPadding(0,0,0,dp(1))
            // Clicks go through the project's locked click helper before reaching the caller's
            // listener.
            setOnClickListenerWithLock {
                click.onClick(it)
            }
        }
    }

    init {
        setBackgroundColor(getColor(R.color.gray_3))
        setPadding(dp(16),0, dp(16),0)
        // A 38dp button centred in the 50dp strip leaves equal space above and below it.
        addView(buttonView, LayoutParams(LayoutParams.MATCH_PARENT,
                dp(38), android.view.Gravity.CENTER))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(dp(50), MeasureSpec.EXACTLY)
        )
    }
}
