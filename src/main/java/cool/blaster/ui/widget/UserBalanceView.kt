/*
 * Shows a coin balance with an optional top-up icon and aligns the texts and coin icon by a
 * gravity read once from XML. init inflates the layout and reads the attributes. Each bind call
 * then formats the amount, sets the horizontal bias through a ConstraintSet cloned from this view,
 * and attaches a scaled icon for the amount.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import cool.blaster.api.data.Amount
import cool.blaster.app.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.util.AmountIconFetcher
import cool.blaster.util.dp
import cool.blaster.util.inflate
import cool.blaster.util.setDrawables
import cool.blaster.util.use

class UserBalanceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var gravity: Int = Gravity.END

    init {
        inflate(cool.blaster.R.layout.layout_user_balance, true)

        // Attribute indices: 0 - android:gravity, 1 - top up icon visibility
        attrs?.use(context, R.styleable.UserBalanceView, defStyleAttr) {
            setTopUpIconVisible(getBoolean(1, true))
            // This value is read only here and used only by later bind calls.
            gravity = getInt(0, Gravity.END)
        }

        // The layout editor preview shows a sample coin amount.
        if (isInEditMode) bind(Amount.Coin(1920))
    }

    fun setTopUpIconVisible(visible: Boolean) {
        findViewById<ImageView>(R.id.plusIconView).visibility = if (visible) VISIBLE else GONE
    }

    fun bind(amount: Amount) {
        findViewById<TextView>(R.id.coinsBalanceText).text = CurrencyFormat.getFormattedCoins(amount.value.toFloat())
        // START pins the texts left with bias 0; every other gravity, such as CENTER, gives bias
        // 1.
        val bias = if (gravity == Gravity.START) 0f else 1f

        ConstraintSet().apply {
            clone(this@UserBalanceView)
            setHorizontalBias(R.id.balanceTitleText, bias)
            setHorizontalBias(R.id.coinsBalanceText, bias)
            applyTo(this@UserBalanceView)
        }

        // The fetched drawable must be a BitmapDrawable for this cast to succeed. Its bitmap is
        // rescaled to a 13dp square, which is 39px at density 3.
        val iconBitmap = (AmountIconFetcher.fetch(context, amount) as BitmapDrawable).bitmap
        val iconDrawable = BitmapDrawable(resources, Bitmap.createScaledBitmap(iconBitmap, dp(13), dp(13), true))
        // The icon goes before the text for START and after it for END, and is left out for any
        // other gravity.
        findViewById<TextView>(R.id.coinsBalanceText).setDrawables(
                start = if (gravity == Gravity.START) iconDrawable else null,
                end = if (gravity == Gravity.END) iconDrawable else null)
    }

}
